/*
 * Loads the series of one category on a background thread through IptvUtils.loadSeries. It passes
 * the list and a status message to the owner on the UI thread as a PageUpdateTask with kind 1. An
 * empty message means items were found. An empty result and a failure produce different texts.
 */
package app.playback2;

import android.util.Log;

import java.util.ArrayList;

public final class SeriesListLoader implements Runnable {
    public final ListScreen owner;
    public final String server;
    public final String username;
    public final String password;
    public final String categoryId;
    public final int requestId;

    public SeriesListLoader(ListScreen owner, String server, String username, String password, String categoryId, int requestId) {
        this.owner = owner;
        this.server = server;
        this.username = username;
        this.password = password;
        this.categoryId = categoryId;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        ArrayList list = new ArrayList();
        String message;
        try {
            // If loadSeries throws, addAll never runs, so the failure case reports an empty list.
            list.addAll(IptvUtils.loadSeries(server, username, password, categoryId));
            message = list.isEmpty() ? "No series in this category." : "";
        } catch (Exception error) {
            Log.w("NovaSeries", "Could not load series list", error);
            message = "Could not load this category. Try again.";
        }

        PageUpdateTask update = new PageUpdateTask(owner, requestId, list, message, 1);
        owner.activity.runOnUiThread(update);
    }
}
