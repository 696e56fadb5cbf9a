// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.dispatch;

public class InitCallback {
    public InitCallback owner;
    public void onInitFailed(java.io.IOException error) {}
    public void onInitialized() {}
}
