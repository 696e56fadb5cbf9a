package app.playback2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppState {
    // elapsedRealtime when the activity was created, for the launch-timing log
    public long launchElapsedMs;
    public androidx.media3.ui.PlayerView playerView;
    public TextView headerText;
    public TextView statusText;
    public TextView titleView;
    public TextView placeholderView;
    public TextView detailText;
    public TextView timeView;
    public EditText searchField;
    public ViewGroup listContainer;
    public ItemListAdapter gridAdapter;
    public ItemListAdapter listAdapter;
    public int selectedIndex;
    // The loaded M3U playlist URL
    public String playlistUrl;
    public String epgUrl;
    // The selected live category
    public String selectedLiveCategory = "";
    public String lastChannelKey;
    public ChannelInfo currentChannel;
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService networkExecutor = Executors.newFixedThreadPool(2);
    public final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    public final AtomicInteger requestCounter = new AtomicInteger(0);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<ChannelInfo> channels = new ArrayList<>();
    public final ArrayList<ChannelInfo> visibleChannels = new ArrayList<>();
    public final HashSet<String> favorites = new HashSet<>();
    public final LinkedHashMap groups = new LinkedHashMap();
    public final LinkedHashMap groupLabels = new LinkedHashMap();
    /**
     * Both caches use access order, so the first entry in iteration is the least recently used and
     * is the one cacheList evicts.
     */
    public final LinkedHashMap<String, ArrayList<ChannelInfo>> queryCache = new LinkedHashMap<>(4, 0.75f, true);
    public final LinkedHashMap<String, ArrayList<ChannelInfo>> resultCache = new LinkedHashMap<>(4, 0.75f, true);
    public final LinkedHashMap categoryNames = new LinkedHashMap();
    public final LinkedHashMap liveCategoryIds = new LinkedHashMap();
    public final XmltvGuide guide = new XmltvGuide();
    public ArrayList groupNames = new ArrayList();
    public boolean loading = false;
    public boolean epgLoading = false;
    public int channelPage = 1;
    public int groupPage = 1;
    public int moviePage = 1;
    public String filterKey = "";
    public String groupQuery = "";
    public boolean moviesMode = false;
    // The selected movie category
    public String selectedMovieCategory = "";
    public String movieQuery = "";
    // Movie categories or a movie list are being fetched
    public boolean moviesLoading = false;
    public boolean seriesMode = false;
    public String seriesCategory = "";
    public String seriesQuery = "";
    public boolean seriesLoading = false;
    public boolean guideVisible = false;
    public boolean guideLoading = false;

    // Page: 1 login, 2 home, 3 catalog (channels, movies, series), 4 settings
    public int pageIndex;
    // Catalog section: 1 live TV, 2 movies, 3 favorites, 4 and 5 history, 6 series
    public int catalogSection;
    // The page to return to from the settings page
    public int returnPage;
    // Keeps the running player across the next rebuild of the screen
    public boolean keepPlayerOnRebuild;
    public boolean started;
    public boolean isFirstLoad;
    // Xtream server, username and password; null for an M3U playlist
    public String server;
    public String username;
    public String password;
    // True while the current service is an M3U playlist
    public boolean isM3u;
    // Allows same-host HTTPS to HTTP redirects for the guide and the player
    public boolean allowCrossProtocolRedirects;
    // The pending debounced search
    public UiTask pendingSearch;
    // Xtream live category label -> its channels
    public final LinkedHashMap<String, List<ChannelInfo>> liveChannelsByCategory = new LinkedHashMap<>();
    // Live category label -> category id
    public final LinkedHashMap<String, String> liveCategoryIdByLabel = new LinkedHashMap<>();
    // The live category whose list is loaded, and whether it is still being fetched
    public String loadedLiveCategory = "";
    public boolean liveCategoryLoading;
    public String categoryMessage = "";
    public ArrayList items = new ArrayList();
    // Movie category label -> category id, and label -> preloaded movies
    public final LinkedHashMap<String, String> movieCategoryIds = new LinkedHashMap<>();
    public final LinkedHashMap<String, List<ChannelInfo>> moviesByCategory = new LinkedHashMap<>();
    // Shown when there are no movies to list
    public String moviesMessage = "";
    // Movie categories were fetched once
    public boolean movieCategoriesFetched;
    // The movie category whose list is shown
    public String shownMovieCategory = "";
    public TextView infoView;
    public TextView emptyView;
    public TextView noMatchView;
    public View focusTarget;

    // Matches by name, or by the 1-based position when the query is all digits
    public static boolean matchesQuery(ArrayList names, String name, String query) {
        if (query.isEmpty()) {
            return true;
        }
        if (name.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (int i = 0; i < query.length(); i++) {
            if (!Character.isDigit(query.charAt(i))) {
                return false;
            }
        }
        String position = String.valueOf(names.indexOf(name) + 1);
        return position.equals(query) || position.startsWith(query);
    }

    /**
     * A null or blank query keeps every channel. The query is lowercased to match searchKey.
     */
    public static ArrayList filterChannels(String query, List channels) {
        String normalized;
        if (query == null) {
            normalized = "";
        } else {
            normalized = query.trim().toLowerCase(Locale.ROOT);
        }
        ArrayList matches = new ArrayList();
        for (ChannelInfo channel : (List<ChannelInfo>) channels) {
            if (normalized.isEmpty() || channel.searchKey.contains(normalized)) {
                matches.add(channel);
            }
        }
        return matches;
    }

    // Builds a label -> key map, disambiguating repeated labels with their key
    public static LinkedHashMap invertLabels(Map labelsByKey) {
        LinkedHashMap keysByLabel = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) labelsByKey.entrySet()) {
            String label = (String) entry.getValue();
            if (keysByLabel.containsKey(label)) {
                label = label + " (" + entry.getKey() + ")";
            }
            keysByLabel.put(label, entry.getKey());
        }
        return keysByLabel;
    }

    // Keeps at most two cached lists and skips lists that are too large
    public static void cacheList(LinkedHashMap cache, String key, ArrayList channels) {
        // An oversized list also removes any older entry under the same key, so a stale smaller
        // list is not served.
        if (channels.size() > 400) {
            cache.remove(key);
            return;
        }
        // A copy is stored, so later changes to the caller's list do not alter the cache.
        cache.put(key, new ArrayList(channels));
        // At most two entries are kept; the least recently used ones are removed first.
        while (cache.size() > 2) {
            cache.remove(((Map.Entry) cache.entrySet().iterator().next()).getKey());
        }
    }

    /**
     * Order matters. Only URL, name and group are compared; other fields are ignored.
     */
    public static boolean sameChannels(ArrayList channels, ArrayList otherChannels) {
        if (channels.size() != otherChannels.size()) {
            return false;
        }
        for (int i = 0; i < channels.size(); i++) {
            ChannelInfo channel = (ChannelInfo) channels.get(i);
            ChannelInfo other = (ChannelInfo) otherChannels.get(i);
            if (!channel.url.equals(other.url) || !channel.name.equals(other.name) || !channel.group.equals(other.group)) {
                return false;
            }
        }
        return true;
    }

    // Matches by channel number, by name, or by the programme airing at the given time
    public final ArrayList searchChannels(List channels, String query, long time) {
        String normalized;
        boolean guideMatch;
        if (query == null) {
            normalized = "";
        } else {
            normalized = query.trim().toLowerCase(Locale.ROOT);
        }
        // An empty query returns a copy of the full list, never the list itself.
        if (normalized.isEmpty()) {
            return new ArrayList(channels);
        }
        boolean allDigits = false;
        if (!normalized.isEmpty()) {
            int i = 0;
            while (true) {
                if (i >= normalized.length()) {
                    allDigits = true;
                    break;
                }
                if (!Character.isDigit(normalized.charAt(i))) {
                    break;
                }
                i++;
            }
        }
        // Numbers that do not fit in an int stay at -1, and "0" parses to 0. Neither can match a
        // position, but both can still match by name.
        int number = -1;
        if (allDigits) {
            try {
                number = Integer.parseInt(normalized);
            } catch (NumberFormatException unused) {
            }
        }
        ArrayList matches = new ArrayList();
        for (int index = 0; index < channels.size(); index++) {
            ChannelInfo channel = (ChannelInfo) channels.get(index);
            // This is an exact 1-based position, unlike the prefix rule in matchesQuery.
            boolean numberMatch = number > 0 && index + 1 == number;
            boolean nameMatch = channel.searchKey.contains(normalized);
            // The guide is checked only when number and name both fail. This skips the lookup for
            // most hits and requires a mapped guide name and a programme airing at the given time.
            if (numberMatch || nameMatch) {
                guideMatch = false;
            } else {
                Programme program;
                guideMatch = !this.guide.epgKey(channel).isEmpty()
                        && (program = this.guide.programmeAt(this.guide.epgKey(channel), time)) != null
                        && program.searchText.contains(normalized);
            }
            if (numberMatch || nameMatch || guideMatch) {
                matches.add(channel);
            }
        }
        return matches;
    }
}
