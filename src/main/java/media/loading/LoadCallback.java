/*
 * Callbacks a loader invokes when a load fails, is canceled or completes. The action returned by
 * onLoadError decides how the error is handled.
 */
package media.loading;

import java.io.IOException;

import upstream.LoadErrorAction;

public interface LoadCallback {
    LoadErrorAction onLoadError(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);

    void onLoadCanceled(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

    void onLoadCompleted(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs);
}
