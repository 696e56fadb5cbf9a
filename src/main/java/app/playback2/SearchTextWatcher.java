/*
 * Turns text edits into searches. Only onTextChanged acts; the before and after callbacks do
 * nothing in any mode. Mode 0 stores the filter on the LiveChannelScreen and immediately runs a
 * kind-2 UiTask on the prefetch executor with a fresh request id. Any other mode posts a debounced
 * kind-0 UiTask to the main handler of the catalog screen's model.
 */
package app.playback2;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import app.callback.CatalogScreen;
import tv.nova.player.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final LiveChannelScreen owner;

    public SearchTextWatcher(LiveChannelScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch(this.mode) {
            case 0:
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        switch(this.mode) {
            case 0:
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        switch(this.mode) {
            case 0:
                String filter = text.toString();
                owner.lastFilter = filter;
                // Every keystroke takes a new id from the shared counter, so each filter task
                // carries a larger id than the ones queued before it.
                int requestId = owner.requestCounter.incrementAndGet();
                owner.state.prefetchExecutor.execute(new UiTask(owner, filter, requestId, 2));
                break;
            default:
                MainActivity activity = owner.activity;
                String query = text.toString();
                CatalogScreen screen = activity.catalogScreen;
                // The cast assumes the current screen's model is a AppState.
                AppState model = (AppState)screen.state;
                UiTask pending = model.pendingSearch;
                Handler handler = model.mainHandler;
                if (pending != null) {
                    // removeCallbacks only drops a task still waiting in the queue; one that has
                    // already run is unaffected.
                    handler.removeCallbacks(pending);
                }

                // Debounce: only the latest query runs, 200 ms after typing stops.
                int searchId = model.requestCounter.incrementAndGet();
                UiTask task = new UiTask(screen, query, searchId, 0);
                // Stored so the next keystroke can find and cancel this task.
                model.pendingSearch = task;
                handler.postDelayed(task, 200L);
        }
    }
}
