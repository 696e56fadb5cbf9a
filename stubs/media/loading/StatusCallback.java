// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.loading;

public class StatusCallback {
    public java.io.IOException error;
    public int errorCount;
    public int minRetryCount;
    public StatusCallback(Loader loader, android.os.Looper looper, Loadable loadable, LoadCallback callback, int minRetryCount, long startTimeMs) {}
    public void cancel(boolean released) {}
    public void start() {}
}
