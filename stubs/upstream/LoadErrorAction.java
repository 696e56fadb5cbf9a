// Compile-only stand-in for library internals (copied library code); nothing runs it.
package upstream;

public class LoadErrorAction {
    public LoadErrorAction(int type, long retryDelayMs, boolean fatal) {}
}
