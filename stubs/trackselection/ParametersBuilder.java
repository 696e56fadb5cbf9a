// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public class ParametersBuilder {
    public ParametersBuilder(android.content.Context context) {}
}
