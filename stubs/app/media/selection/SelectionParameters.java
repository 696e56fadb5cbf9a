// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.media.selection;

public class SelectionParameters {
    public SelectionParameters(SelectionParametersBuilder builder) {}
}
