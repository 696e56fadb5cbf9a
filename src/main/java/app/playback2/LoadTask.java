package app.playback2;

import android.os.Handler;
import android.os.Looper;

import app.callback.CatalogScreen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * kind 0 filters categories or searches channels and posts the result as a type 1 UiTask; kind 1
 * shows a prepared list if its request is still current.
 */
public final class LoadTask implements Runnable {
    public final int kind;
    public final CatalogScreen holder;
    public final boolean flag;
    public final Serializable data;
    public final int requestId;

    /**
     * Here flag routes the list through MovieScreen.showItems instead of the grid adapter.
     */
    public LoadTask(CatalogScreen host, int rid, boolean keep, ArrayList catsToShow) {
        this.kind = 1;
        this.holder = host;
        this.requestId = rid;
        this.flag = keep;
        this.data = catsToShow;
    }

    /**
     * Here flag chooses movie category matching over channel search.
     */
    public LoadTask(CatalogScreen host, boolean isMovie, String q, int rid) {
        this.kind = 0;
        this.holder = host;
        this.flag = isMovie;
        this.data = q;
        this.requestId = rid;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            ArrayList result;
            CatalogScreen host = this.holder;
            if (this.flag) {
                MovieBrowserScreen screen = (MovieBrowserScreen) host.secondary;
                String raw = (String) this.data;
                // The query is trimmed and lowercased before matching; null matches as "".
                String query = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
                result = new ArrayList();
                Iterator it = screen.categories.iterator();
                while (it.hasNext()) {
                    String cat = (String) it.next();
                    if (ChannelBrowser.matchesQuery(screen.categories, cat, query)) {
                        result.add(cat);
                    }
                }
            } else {
                result = ((MovieScreen) host.screen).searchChannels((String) this.data);
            }
            // The result goes to the main looper with the same request id, so UiTask can drop it
            // if a newer request has started.
            new Handler(Looper.getMainLooper()).post(new UiTask(this.holder, this.requestId, result, 1));
            return;
        default:
            CatalogScreen h = this.holder;
            ChannelBrowser request = (ChannelBrowser) h.state;
            int req = this.requestId;
            // A list from a superseded request is discarded.
            if (req == request.requestCounter.get()) {
                if (this.flag) {
                    ((MovieScreen) h.screen).showItems((ArrayList) this.data);
                } else if (request.gridAdapter != null) {
                    request.gridAdapter.clear();
                    request.gridAdapter.addAll((ArrayList) this.data);
                    request.gridAdapter.notifyDataSetChanged();
                    if (request.timeView != null) {
                        request.timeView.setText(h.formatCount(((ArrayList) this.data).size()));
                    }
                    if (request.emptyView != null) {
                        // 0 is VISIBLE and 8 is GONE.
                        request.emptyView.setVisibility(((ArrayList<?>) this.data).isEmpty() ? 0 : 8);
                    }
                }
            }
            return;
        }
    }
}
