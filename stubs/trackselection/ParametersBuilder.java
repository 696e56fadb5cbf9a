// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package trackselection;

public class ParametersBuilder {
    public ParametersBuilder(android.content.Context context) {}
}
