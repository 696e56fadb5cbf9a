package app.playback2;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Runs one of three deliveries, chosen by kind. Kind 0 hands a result to a listener while the
 * activity is alive. Kind 1 applies a channel search result to a LiveChannelScreen. Any other kind
 * applies a result to a MovieBrowserScreen.
 */
public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final Object target;
    public final String key;
    public final Object payload;
    public final boolean flag;

    /**
     * Used for kinds 1 and above, where payload is the result list. Kind 0 must use the other
     * constructor, because run casts payload to ResultCallback.
     */
    public ResultDispatcher(Object target, String key, ArrayList payload, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The activity is reached through a WeakReference. If it was collected or is
                // finishing, the result is dropped and the listener is never called.
                Activity activity = (Activity) ((WeakReference) this.target).get();
                if (activity != null && !activity.isFinishing()) ((ResultCallback) this.payload).onResult(this.key, this.flag);
                break;
            case 1:

                LiveChannelScreen host = (LiveChannelScreen) this.target;
                AppState state = host.state;
                // Ignore results for a query that is no longer current.
                if (!this.key.equals(state.selectedLiveCategory)) break;

                // The result is cached before any early exit, so an unchanged list still refreshes
                // the query cache.
                AppState.cacheList(state.queryCache, this.key, (ArrayList) this.payload);
                ArrayList allChannels = state.channels;
                // With flag set, a list equal to what is already bound to an adapter is left alone
                // and nothing is redrawn.
                if (this.flag && AppState.sameChannels(allChannels, (ArrayList) this.payload) && host.channelAdapter != null)
                    break;

                allChannels.clear();
                allChannels.addAll((ArrayList) this.payload);
                state.loadedLiveCategory = this.key;
                state.liveCategoryLoading = false;

                // Items are swapped in place only when the adapter and RecyclerView both exist and
                // catalogSection is 1. Every other case goes through the pause-and-reload path.
                if (this.flag && host.channelAdapter != null && host.recyclerView != null && state.catalogSection == 1) {
                    // A copy is taken, so later clears of allChannels do not change items.
                    state.items = new ArrayList<>(allChannels);
                    ArrayList shown = state.searchChannels(
                            state.items, state.filterKey, System.currentTimeMillis());
                    host.showItems(shown);
                    // isFirstLoad is set before logging, so the launch timing is written at most
                    // once and only for a non-empty list.
                    if (!state.isFirstLoad && !shown.isEmpty()) {
                        state.isFirstLoad = true;
                        Log.i("NovaPerformance", "launch_to_channel_list_visible_ms=" +
                                (SystemClock.elapsedRealtime() - state.launchElapsedMs));
                    }
                } else {
                    if (host.host.livePlayback.player != null) {
                        state.keepPlayerOnRebuild = true;
                    }

                    // The channel path reloads only at catalogSection 1. The movie path below reloads
                    // only at catalogSection 2.
                    if (state.catalogSection == 1) {
                        host.activity.reloadScreen();
                    }
                }
                break;
            default:

                MovieBrowserScreen movies = (MovieBrowserScreen) this.target;
                AppState mstate = movies.state;
                // A result for a query other than selectedMovieCategory is stale and is dropped without
                // caching.
                if (!this.key.equals(mstate.selectedMovieCategory)) break;

                AppState.cacheList(mstate.resultCache, this.key, (ArrayList) this.payload);
                ArrayList visible = mstate.visibleChannels;
                // A new list clears moviesLoading and moviesMessage, so a stale loading flag or
                // message is not shown with fresh results.
                if (!this.flag || !AppState.sameChannels(visible, (ArrayList) this.payload)) {
                    visible.clear();
                    visible.addAll((ArrayList) this.payload);
                    mstate.shownMovieCategory = this.key;
                    mstate.moviesLoading = false;
                    mstate.moviesMessage = "";
                    if (movies.controller.livePlayback.player != null) {
                        mstate.keepPlayerOnRebuild = true;
                    }

                    if (mstate.catalogSection == 2) {
                        movies.activity.reloadScreen();
                    }
                }
                break;
        }
    }

    public ResultDispatcher(WeakReference target, ResultCallback payload, boolean flag, String key) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.key = key;
    }
}
