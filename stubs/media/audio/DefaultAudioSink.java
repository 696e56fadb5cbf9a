// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.audio;

public class DefaultAudioSink {
    public static final Object releaseExecutorLock = new Object();
    public static int pendingReleaseCount;
    public static java.util.concurrent.ExecutorService releaseExecutor;
}
