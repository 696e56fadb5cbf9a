// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.common;

public class NetworkTypeMonitor {
    public int getNetworkType() { return 0; }
}
