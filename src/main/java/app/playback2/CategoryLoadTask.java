/*
 * Fetches an account's category list as id to name. Because it is a Callable, the Map can be
 * collected from a Future.
 */
package app.playback2;

import java.util.Map;
import java.util.concurrent.Callable;

/** Loads the live (kind 0) or movie (kind 1) categories of an Xtream account as id to name. */
public final class CategoryLoadTask implements Callable<Map> {
    public final LoginScreen screen;
    public final String host;
    public final String username;
    public final String password;
    public final int kind;

    public CategoryLoadTask(LoginScreen screen, String host, String username, String password, int kind) {
        this.screen = screen;
        this.host = host;
        this.username = username;
        this.password = password;
        this.kind = kind;
    }

    @Override
    public final Map call() {
        // Only kind 0 selects live categories. Every other value, not just 1, loads the movie
        // categories.
        if (kind == 0) return IptvUtils.loadLiveCategories(screen.activity, host, username, password);
        return IptvUtils.loadVodCategories(screen.activity, host, username, password);
    }
}
