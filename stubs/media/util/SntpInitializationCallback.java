// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.util;

public class SntpInitializationCallback {
    public SntpInitializationCallback owner;
    public void onInitializationFailed(java.io.IOException error) {}
    public void onInitialized() {}
}
