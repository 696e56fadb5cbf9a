/*
 * Fetches all live streams of an account in one call and returns the map grouped by category
 * label. The category names, budget and progress tracker are passed straight through to
 * IptvUtils.loadChannelGroups.
 */
package app.playback2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Loads every live stream of an Xtream account once, grouped by category label. */
public final class ChannelLoadTask implements Callable<Map> {
    public final String host;
    public final String username;
    public final String password;
    public final LinkedHashMap<String, String> categoryNames;
    public final ItemBudget budget;
    public final LoadProgress progress;

    public ChannelLoadTask(String host, String username, String password, LinkedHashMap<String, String> categoryNames,
                           ItemBudget budget, LoadProgress progress) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.categoryNames = categoryNames;
        this.budget = budget;
        this.progress = progress;
    }

    @Override
    public final Map call() throws Exception {
        Map grouped = IptvUtils.loadChannelGroups(host, username, password, categoryNames, budget, progress);
        // Reached only when loading succeeded. An exception skips markDone and propagates out of
        // call.
        progress.markDone(2);
        return grouped;
    }
}
