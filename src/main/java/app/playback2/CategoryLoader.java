package app.playback2;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import app.callback.CatalogScreen;

/**
 * Filters on whatever thread calls run(), then hands the result to LoadTask on the main looper.
 */
public final class CategoryLoader implements Runnable {

    public final CatalogScreen holder;
    public final boolean series;
    public final List items;
    public final String query;
    public final long token;
    public final int requestId;

    public CategoryLoader(CatalogScreen holder, boolean series, List items, String query,
                   long token, int requestId) {
        this.holder = holder;
        this.series = series;
        this.items = items;
        this.query = query;
        this.token = token;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        AppState state = (AppState) holder.state;

        // Series use the state's filter with the selection token. Everything else uses the static
        // query filter.
        java.util.ArrayList<ChannelInfo> allFiltered = series
                ? state.searchChannels(items, query, token)
                : AppState.filterChannels(query, items);
        // A main-looper Handler makes LoadTask run on the UI thread whichever thread ran the
        // filter.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new LoadTask(holder, requestId, series, allFiltered));
    }
}
