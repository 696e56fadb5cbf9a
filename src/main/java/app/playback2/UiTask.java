/*
 * Runs one of several catalog search and listener steps, picked by type, on whichever thread it is
 * posted or executed on. Type 0 takes a query and hands the work to the prefetch executor, either
 * as a category-search LoadTask or as an item CategoryLoader. Type 2 searches live categories and
 * posts the result back to the main looper as type 3. Types 1 and 3 refill the list adapter and
 * update its count and empty views. Any other type delivers a ListenerSet event to each listener
 * holder that is not released.
 */
package app.playback2;

import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import app.callback.CatalogScreen;
import androidx.media3.common.util.ListenerSet;
import media.util.ListenerHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * One runnable for several jobs chosen by type; requestId is compared with the owner's counter so
 * results of superseded requests are dropped.
 */
public final class UiTask implements Runnable {
    public final int type;
    public final Object owner;
    public final int requestId;
    /**
     * Holds a query String, a result ArrayList or a ListenerSet.Event, depending on type.
     */
    public final Object data;

    public UiTask(Object owner, int requestId, Object data, int type) {
        this.type = type;
        this.owner = owner;
        this.requestId = requestId;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (type) {
        case 0:
        {
            CatalogScreen host = (CatalogScreen) owner;
            AppState model = (AppState) host.state;
            String query = (String) data;
            // The query is stored as filterKey before any work is handed off.
            model.filterKey = query;
            Executor searchExecutor = model.prefetchExecutor;
            // without a selected category the query filters the categories, otherwise the items
            if (model.catalogSection == 1 && model.selectedLiveCategory.isEmpty() || model.catalogSection == 2 && model.selectedMovieCategory.isEmpty()) {
                searchExecutor.execute(new LoadTask(host, model.catalogSection == 2, query, requestId));
            } else {
                List filtered = ((LiveChannelScreen) host.screen).filterItems(model.items);
                // In the movie section, the filtered items are narrowed again by category before
                // the loader receives them.
                List shown = model.catalogSection == 2 ? ((MovieBrowserScreen) host.secondary).filterByCategory(filtered) : filtered;
                boolean live = model.catalogSection == 1;
                long now = System.currentTimeMillis();
                // now is read once here and passed to the loader along with the item list and the
                // query.
                searchExecutor.execute(new CategoryLoader(host, live, shown, query, now, requestId));
            }
            return;
        }
        case 1:
            ArrayAdapter adapter;
            CatalogScreen host = (CatalogScreen) owner;
            AppState catalogState = (AppState) host.state;
            // The list is applied only while requestId matches the counter and a list adapter
            // exists; otherwise the result is discarded.
            if (requestId == catalogState.requestCounter.get() && (adapter = catalogState.listAdapter) != null) {
                adapter.clear();
                catalogState.listAdapter.addAll((ArrayList) data);
                catalogState.listAdapter.notifyDataSetChanged();
                if (catalogState.timeView != null) {
                    catalogState.timeView.setText(String.format(Locale.US, "%d CATEGORIES", ((ArrayList) data).size()));
                }
                if (catalogState.emptyView != null) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so the empty view shows only for an
                    // empty list.
                    catalogState.emptyView.setVisibility(((ArrayList) data).isEmpty() ? 0 : 8);
                }
            }
            return;
        case 2:
            Handler handler = new Handler(Looper.getMainLooper());
            String query = (String) data;
            LiveChannelScreen parent = (LiveChannelScreen) owner;
            // The search runs on the current thread; only the adapter update is posted to the main
            // looper, carrying the same requestId.
            ArrayList result = parent.searchCategories(query);
            handler.post(new UiTask(parent, requestId, result, 3));
            return;
        case 3:
            LiveChannelScreen screen = (LiveChannelScreen) owner;
            // Checked against the screen's own counter, not AppState.requestCounter as in type 1.
            if (requestId == screen.requestCounter.get()) {
                AppState state = screen.state;
                ArrayAdapter listAdapter = state.listAdapter;
                if (listAdapter != null) {
                    listAdapter.clear();
                    state.listAdapter.addAll((ArrayList) data);
                    state.listAdapter.notifyDataSetChanged();
                    if (screen.summaryText != null) {
                        screen.summaryText.setText(String.valueOf(((ArrayList) data).size()));
                    }
                    if (screen.hintText != null) {
                        screen.hintText.setVisibility(((ArrayList) data).isEmpty() ? 0 : 8);
                    }
                }
            }
            return;
        default:
            // Here owner is a set of ListenerHolder and requestId doubles as a flag value; holders
            // with released set are skipped.
            Iterator it = ((CopyOnWriteArraySet) owner).iterator();
            while (it.hasNext()) {
                ListenerHolder holder = (ListenerHolder) it.next();
                if (!holder.released) {
                    // requestId of -1 adds no flag, but the holder is still marked as needing the
                    // iteration-finished event and its listener still goes to the sink.
                    if (requestId != -1) {
                        holder.flagsBuilder.add(requestId);
                    }
                    holder.needsIterationFinishedEvent = true;
                    ListenerSet.Event sink = (ListenerSet.Event) data;
                    sink.invoke(holder.listener);
                }
            }
            return;
        }
    }

    /**
     * Sets the same fields as the other constructor, with the parameters in a different order;
     * data receives the query.
     */
    public UiTask(Object owner, String query, int requestId, int type) {
        this.type = type;
        this.owner = owner;
        this.data = query;
        this.requestId = requestId;
    }
}
