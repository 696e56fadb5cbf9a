// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.media.selection;

public class SelectionParametersBuilder {
    public java.util.Map overrides;
    public SelectionParametersBuilder(SelectionParameters parameters) {}
    public void clearOverridesOfType(int trackType) {}
    public void enableTrackType(int trackType) {}
}
