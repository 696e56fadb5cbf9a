/*
 * Performs one step of the catalog search, with kind fixed by the constructor used. Kind 0 builds
 * the list of categories matching a query. It takes them from the movie screen's categories when
 * flag is set, or from LiveChannelScreen.searchCategories otherwise, and posts the result to the
 * main looper as a UiTask of type 1. Kind 1 applies a finished item list to the views, but only
 * while requestId still equals state.requestCounter.
 */
package app.playback2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.callback.CatalogScreen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class LoadTask implements Runnable {
    public final int kind;
    public final CatalogScreen holder;
    public final boolean flag;
    /**
     * Holds the query String for kind 0 and the item ArrayList for kind 1.
     */
    public final Serializable data;
    public final int requestId;

    /**
     * Here flag routes the list through LiveChannelScreen.showItems instead of the grid adapter.
     */
    public LoadTask(CatalogScreen holder, int requestId, boolean live, ArrayList items) {
        this.kind = 1;
        this.holder = holder;
        this.requestId = requestId;
        this.flag = live;
        this.data = items;
    }

    public LoadTask(CatalogScreen holder, boolean isMovie, String query, int requestId) {
        this.kind = 0;
        this.holder = holder;
        this.flag = isMovie;
        this.data = query;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            ArrayList result;
            if (this.flag) {
                MovieBrowserScreen screen = (MovieBrowserScreen) holder.secondary;
                String raw = (String) this.data;
                // A null query becomes "", and the query is trimmed and lower-cased before
                // matching; each category is tested together with the full category list.
                String query = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
                result = new ArrayList();
                Iterator it = screen.categories.iterator();
                while (it.hasNext()) {
                    String cat = (String) it.next();
                    if (AppState.matchesQuery(screen.categories, cat, query)) {
                        result.add(cat);
                    }
                }
            } else {
                result = ((LiveChannelScreen) holder.screen).searchCategories((String) this.data);
            }
            // Uses a new Handler on the main looper, so the adapter update in UiTask runs on the
            // UI thread whatever thread runs this task.
            new Handler(Looper.getMainLooper()).post(new UiTask(this.holder, this.requestId, result, 1));
            return;
        default:
            AppState state = (AppState) holder.state;
            // Results whose requestId no longer equals the counter are dropped without touching
            // the views.
            if (requestId == state.requestCounter.get()) {
                if (this.flag) {
                    ((LiveChannelScreen) holder.screen).showItems((ArrayList) this.data);
                } else if (state.gridAdapter != null) {
                    // Without a grid adapter nothing is shown. With one, the adapter is refilled,
                    // the count is set through formatCount and the empty view appears only for an
                    // empty list.
                    state.gridAdapter.clear();
                    state.gridAdapter.addAll((ArrayList) this.data);
                    state.gridAdapter.notifyDataSetChanged();
                    if (state.timeView != null) {
                        state.timeView.setText(holder.formatCount(((ArrayList) this.data).size()));
                    }
                    if (state.emptyView != null) {
                        state.emptyView.setVisibility(((ArrayList<?>) this.data).isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }
            }
            return;
        }
    }
}
