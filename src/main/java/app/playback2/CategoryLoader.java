/*
 * Runs a channel filter and hands the filtered list to the main thread. run picks the filter by
 * the live flag, then posts a LoadTask that carries the same holder, requestId and live flag along
 * with the result, so the UI side can match the list to the request that produced it.
 */
package app.playback2;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import app.callback.CatalogScreen;

public final class CategoryLoader implements Runnable {

    public final CatalogScreen holder;
    public final boolean live;
    public final List items;
    public final String query;
    public final long now;
    public final int requestId;

    public CategoryLoader(CatalogScreen holder, boolean live, List items, String query,
                   long now, int requestId) {
        this.holder = holder;
        this.live = live;
        this.items = items;
        this.query = query;
        this.now = now;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // holder.state is cast to AppState, so a holder whose state has any other type fails here
        // with a ClassCastException before any filtering happens.
        AppState state = (AppState) holder.state;

        // Live channels use the state's filter, which also matches the programme airing now.
        // Everything else uses the static query filter.
        java.util.ArrayList<ChannelInfo> allFiltered = live
                ? state.searchChannels(items, query, now)
                : AppState.filterChannels(query, items);
        // The Handler is bound to the main Looper, so LoadTask runs on the UI thread no matter
        // which thread called run.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new LoadTask(holder, requestId, live, allFiltered));
    }
}
