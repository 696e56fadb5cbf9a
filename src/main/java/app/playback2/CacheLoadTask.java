/*
 * Loads the VOD movies of one category from an IPTV server on whatever thread runs it, then posts
 * the result to the host activity's UI thread as an ActionTask tagged with the account key and
 * category name. The single category is wrapped in an ordered map because the loader takes a map
 * of categories plus the id to load.
 */
package app.playback2;

import app.core.ActionTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CacheLoadTask implements Runnable {
    public final HomeScreen host;
    public final String categoryId;
    public final String categoryName;
    public final String server;
    public final String username;
    public final String password;
    public final String accountKey;

    public CacheLoadTask(HomeScreen host, String categoryId, String categoryName, String server, String username, String password, String accountKey) {
        this.host = host;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.server = server;
        this.username = username;
        this.password = password;
        this.accountKey = accountKey;
    }

    @Override
    public final void run() {
        ArrayList loaded = null;
        try {
            LinkedHashMap<String, String> categories = new LinkedHashMap<>();
            categories.put(categoryId, categoryName);
            loaded = IptvUtils.loadVodMovies(server, username, password, categories, categoryId);
        } catch (Exception loadFailed) {
            // A failed load hands null to the UI task.
        }
        // Runs after success and failure alike, so the UI task is always posted; loaded is still
        // null when the load threw.
        host.activity.runOnUiThread(new ActionTask(host, accountKey, categoryName, loaded, 6));
    }
}
