/*
 * Loads the content of one category and hands the result to the screen on the UI thread. Mode 0
 * fetches the live channels of a category for a LiveChannelScreen. Any other mode fetches the
 * movies of one category for a MovieBrowserScreen, and reads the same string fields in a different
 * order. On success a ResultDispatcher is posted through the screen's activity. On failure a
 * PlayerTaskRunnable is posted instead, unless silent is set.
 */
package app.playback2;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.core.PlayerTaskRunnable;

public final class CategoryContentLoadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String server;
    public final String username;
    public final String password;
    public final String streamType;
    public final String categoryName;
    /**
     * When true, a failed load posts nothing to the UI. The movie branch still logs the failure.
     */
    public final boolean silent;

    public CategoryContentLoadTask(Object target, String server, String username, String password,
                             String streamType, String categoryName, boolean silent, int mode) {
        this.mode = mode;
        this.target = target;
        this.server = server;
        this.username = username;
        this.password = password;
        this.streamType = streamType;
        this.categoryName = categoryName;
        this.silent = silent;
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the movie branch, so target must then be a
        // MovieBrowserScreen or the cast throws ClassCastException.
        switch (mode) {
            case 0: {
                LiveChannelScreen browser = (LiveChannelScreen) target;
                Activity activity = browser.activity;
                try {
                    ArrayList channels = IptvUtils.loadLiveChannels(server, username,
                            password, streamType, categoryName);
                    // The screen's views belong to the UI thread, so the list is handed over
                    // through runOnUiThread rather than applied here.
                    activity.runOnUiThread(new ResultDispatcher(browser,
                            categoryName, channels, silent, 1));
                } catch (Exception ex) {
                    if (!silent) {
                        activity.runOnUiThread(new PlayerTaskRunnable(browser,
                                categoryName, 8));
                    }
                }
                return;
            }
            default: {
                // The movie task carries the category slug and name first, then the host and
                // credentials.
                String slug = this.server;
                String category = this.username;
                String host = this.password;
                String user = this.streamType;
                String pass = this.categoryName;
                MovieBrowserScreen browser = (MovieBrowserScreen) target;
                Activity activity = browser.activity;
                try {
                    LinkedHashMap categories = new LinkedHashMap<>();
                    // The map holds only this one category, so loadVodMovies gets exactly one slug
                    // and name to resolve.
                    categories.put(slug, category);
                    ArrayList channels = IptvUtils.loadVodMovies(host,
                            user, pass, categories, slug);
                    activity.runOnUiThread(new ResultDispatcher(browser,
                            category, channels, silent, 2));
                } catch (Exception ex) {
                    Log.w("NovaMovies",
                            "Could not load movie category " + category, ex);
                    if (!silent) {
                        activity.runOnUiThread(new PlayerTaskRunnable(browser,
                                category, 12));
                    }
                }
                return;
            }
        }
    }
}
