/*
 * Runs one load at a time on a single-thread executor and reports its errors. startLoading
 * requires a Looper on the calling thread, builds a StatusCallback with that looper and starts it.
 * maybeThrowError raises a stored fatal error, or a task error that has exceeded its retry
 * allowance. release cancels the active task and shuts the executor down.
 */
package media.loading;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.Executors;

import concurrent.LoaderExecutor;
import app.playback.ProgressTask;
import upstream.LoadErrorAction;
import androidx.media3.common.util.Assertions;
import util.Channel;

public final class Loader implements LoaderErrorThrower {
    /**
     * Predefined error actions that differ only in their first argument, available for onLoadError
     * implementations to return.
     */
    public static final LoadErrorAction RETRY_ACTION = new LoadErrorAction(0, -9223372036854775807L, false);
    public static final LoadErrorAction DONT_RETRY_ACTION = new LoadErrorAction(2, -9223372036854775807L, false);
    public static final LoadErrorAction DONT_RETRY_FATAL_ACTION = new LoadErrorAction(3, -9223372036854775807L, false);
    /**
     * Set by startLoading; isLoading reports whether it is non-null.
     */
    public StatusCallback currentTask;
    public IOException fatalError;
    public final LoaderExecutor executor;

    public Loader(String threadName) {
        this(new LoaderExecutor(Executors.newSingleThreadExecutor(new Channel("ExoPlayer:Loader:".concat(threadName))), new Backoff(0)));
    }

    @Override
    public final void maybeThrowError() {
        try {
            IOException error = this.fatalError;
            if (error != null) {
                throw error;
            }
            StatusCallback statusCallback = this.currentTask;
            if (statusCallback != null) {
                IOException taskError = statusCallback.error;
                // A task error is thrown only once errorCount exceeds minRetryCount. With a
                // minimum of 3, the first three errors stay silent and the fourth is thrown.
                if (taskError != null && statusCallback.errorCount > statusCallback.minRetryCount) {
                    throw taskError;
                }
            }
        } catch (Throwable thrown) {
            // The exception is rethrown unchanged through sneakyThrow, so the caller sees the
            // original IOException rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    public final void cancelLoading() {
        StatusCallback statusCallback = this.currentTask;
        Assertions.checkNotNull(statusCallback);
        // Throws if no load is active. Unlike release, it cancels with false.
        statusCallback.cancel(false);
    }

    public final boolean hasFatalError() {
        return this.fatalError != null;
    }

    public final boolean isLoading() {
        return this.currentTask != null;
    }

    public final void release(ReleaseCallback releaseCallback) {
        StatusCallback statusCallback = this.currentTask;
        if (statusCallback != null) {
            statusCallback.cancel(true);
        }
        LoaderExecutor loaderExecutor = this.executor;
        if (releaseCallback != null) {
            // The callback is queued before the underlying executor service is shut down. A
            // shut-down executor service accepts no new tasks but still runs those already
            // submitted.
            loaderExecutor.execute(new ProgressTask(releaseCallback, 8));
        }
        Backoff policy = loaderExecutor.policy;
        loaderExecutor.executor.shutdown();
    }

    public final long startLoading(Loadable loadable, LoadCallback loadCallback, int minRetryCount) {
        Looper looper = Looper.myLooper();
        Assertions.checkNotNull(looper);
        // Starting a new load clears any earlier fatal error.
        this.fatalError = null;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        StatusCallback statusCallback = new StatusCallback(this, looper, loadable, loadCallback, minRetryCount, elapsedRealtime);
        // Only one load may run at a time. The check fails after the callback is built but before
        // it starts.
        Assertions.checkState(this.currentTask == null);
        this.currentTask = statusCallback;
        statusCallback.start();
        // The returned start time is the same value given to the StatusCallback.
        return elapsedRealtime;
    }

    public Loader(LoaderExecutor executor) {
        this.executor = executor;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
