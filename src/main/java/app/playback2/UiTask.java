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
 * One runnable for several jobs chosen by type; r is a request id compared with the owner's
 * counter so results of superseded requests are dropped.
 */
public final class UiTask implements Runnable {
    public final int type;
    public final Object owner;
    public final int r;
    public final Object data;

    public UiTask(Object o, int rid, Object d, int tp) {
        this.type = tp;
        this.owner = o;
        this.r = rid;
        this.data = d;
    }

    @Override
    public final void run() {
        switch (type) {
        case 0:
        {
            CatalogScreen host = (CatalogScreen) owner;
            AppState model = (AppState) host.state;
            String query = (String) data;
            model.filterKey = query;
            Executor searchExecutor = model.prefetchExecutor;
            // without a selected category the query filters the categories, otherwise the items
            if (model.catalogSection == 1 && model.selectedLiveCategory.isEmpty() || model.catalogSection == 2 && model.selectedMovieCategory.isEmpty()) {
                // Category matching runs on searchExecutor and comes back as a type 1 UiTask
                // carrying the same id.
                searchExecutor.execute(new LoadTask(host, model.catalogSection == 2, query, r));
            } else {
                List filtered = ((LiveChannelScreen) host.screen).filterItems(model.items);
                List shown = model.catalogSection == 2 ? ((MovieBrowserScreen) host.secondary).filterByCategory(filtered) : filtered;
                boolean live = model.catalogSection == 1;
                long now = System.currentTimeMillis();
                searchExecutor.execute(new CategoryLoader(host, live, shown, query, now, r));
            }
            return;
        }
        case 1:
            ArrayAdapter adapter;
            CatalogScreen host = (CatalogScreen) owner;
            AppState items = (AppState) host.state;
            // Stale results are ignored, as are results arriving before the adapter exists.
            if (r == items.requestCounter.get() && (adapter = items.listAdapter) != null) {
                adapter.clear();
                items.listAdapter.addAll((ArrayList) data);
                items.listAdapter.notifyDataSetChanged();
                if (items.timeView != null) {
                    // Locale.US keeps the digits ASCII whatever the device locale.
                    items.timeView.setText(String.format(Locale.US, "%d CATEGORIES", ((ArrayList) data).size()));
                }
                if (items.emptyView != null) {
                    // 0 is VISIBLE and 8 is GONE; the empty view shows only for an empty result.
                    items.emptyView.setVisibility(((ArrayList) data).isEmpty() ? 0 : 8);
                }
            }
            return;
        case 2:
            // The search runs on the calling thread and the result is posted to the main looper as
            // type 3, where the views are updated.
            Handler handler = new Handler(Looper.getMainLooper());
            String q = (String) data;
            LiveChannelScreen parent = (LiveChannelScreen) owner;
            ArrayList result = parent.searchCategories(q);
            handler.post(new UiTask(parent, r, result, 3));
            return;
        case 3:
            LiveChannelScreen screen = (LiveChannelScreen) owner;
            if (r == screen.requestCounter.get()) {
                AppState state = screen.state;
                ArrayAdapter adapter2 = state.listAdapter;
                if (adapter2 != null) {
                    adapter2.clear();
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
            // The owner here is the listener set; iterating a CopyOnWriteArraySet walks a
            // snapshot, so listeners added or removed meanwhile cause no exception.
            Iterator it = ((CopyOnWriteArraySet) owner).iterator();
            while (it.hasNext()) {
                ListenerHolder holder = (ListenerHolder) it.next();
                if (!holder.released) {
                    // r of -1 adds no flag, but the holder is still marked as needing the
                    // iteration-finished event and its listener still goes to the sink.
                    if (r != -1) {
                        holder.flagsBuilder.add(r);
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
     * Same fields as the other constructor, with a String as data.
     */
    public UiTask(Object o, String s, int rid, int tp) {
        this.type = tp;
        this.owner = o;
        this.data = s;
        this.r = rid;
    }
}
