/*
 * Drives the live TV page: selectCategory records the chosen category in the shared AppState,
 * fills state.channels from a cache or queues a fetch on ioExecutor, and reloads the screen.
 * filterItems then picks which channels that category shows, ranking sports views, and showItems
 * copies the result into visibleItems for the adapter. refresh, which acts only on the live page,
 * redraws the schedule and either swaps in a new sports ranking or only repaints progress.
 * renderSchedule lists the current channel's next programmes.
 */
package app.playback2;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.dispatch.SortComparator;
import app.playback.ProgressTask;
import tv.nova.player.MainActivity;

/**
 * Live TV screen: categories, channels and schedule. The last* fields memoise the most recent sports
 * ranking, so an unchanged query can reuse it.
 */
public final class LiveChannelScreen {
    public static final int BG_DARK = Color.rgb(11, 17, 26);
    public static final int SURFACE = Color.rgb(19, 28, 41);
    public static final int ACCENT_DARK = Color.rgb(30, 70, 69);
    public static final int ACCENT = Color.rgb(82, 229, 183);
    public static final int TEXT_MUTED = Color.rgb(138, 153, 173);
    public static final int TEXT_PRIMARY = Color.rgb(226, 232, 240);
    public static final int CARD = Color.rgb(30, 41, 59);
    public static final int HIGHLIGHT = Color.rgb(245, 183, 83);
    public static final int HIGHLIGHT_DARK = Color.rgb(65, 51, 30);
    public final MainActivity activity;
    public final AppState state;
    public final PlayerHost host;

    public EditText searchBox;
    public RecyclerView recyclerView;
    public LinearLayout scheduleContainer;
    public TextView summaryText;
    public TextView hintText;
    public ListView listView;
    public ChannelAdapter channelAdapter;
    /**
     * Main-thread handler from which cancelRefresh removes refreshTask.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Category labels that searchCategories filters, in their stored order.
     */
    public final ArrayList categoryNames = new ArrayList();
    public final LinkedHashMap categoryCounts = new LinkedHashMap();
    /**
     * Channels currently displayed; showItems replaces its contents and refresh compares against
     * it.
     */
    public final ArrayList visibleItems = new ArrayList();
    /**
     * When non-empty, the ranking input for sports categories on non-M3U services, used directly
     * rather than copied.
     */
    public final ArrayList cachedItems = new ArrayList();
    /**
     * Set by startLoading so a second call does nothing; startLoading itself never clears it.
     */
    public boolean loading = false;
    public String lastQuery = "";
    public int lastItemCount = -1;
    public boolean lastGuideLoaded = false;
    public int lastFavoriteCount = -1;
    public List cachedResult = Collections.emptyList();
    public int lastVersion = -1;
    public String lastFilter = "";
    public final AtomicInteger requestCounter = new AtomicInteger(0);
    public int scrollIndex = 0;
    public int scrollOffset = 0;
    /**
     * Scroll position to restore, reset to the top by selectCategory.
     */
    public int pendingIndex = 0;
    public int pendingOffset = 0;
    public final ProgressTask refreshTask = new ProgressTask(this, 6);

    public LiveChannelScreen(MainActivity activity, AppState state, PlayerHost host) {
        this.activity = activity;
        this.state = state;
        this.host = host;
    }

    /**
     * With catalogSection other than 1, a copy of every item is returned unfiltered. An empty search
     * gives an empty list. Sports categories get a cached ranking. Any other search keeps only the
     * channels whose category equals it exactly.
     */
    public final List filterItems(ArrayList items) {
        if (state.catalogSection != 1) return new ArrayList(items);
        if (state.selectedLiveCategory.isEmpty()) return new ArrayList();

        String query = state.selectedLiveCategory;

        if (SportsEventFilter.CATEGORIES.contains(query)) {
            // For an Xtream service with nothing cached, all query-cache lists are appended to a
            // copy, so the caller's list is left unchanged. For an M3U playlist, the passed items
            // are ranked as they are.
            if (!state.isM3u && cachedItems.isEmpty()) {
                items = new ArrayList(items);
                for (List list : state.queryCache.values()) {
                    items.addAll(list);
                }
            } else if (!state.isM3u) {
                // Here items aliases cachedItems itself, so its size feeds the cache key below.
                items = cachedItems;
            }

            // The last ranking is reused while none of its inputs changed
            boolean guideReady = state.guide.loaded;
            // Only the size of favorites is compared, so a change that keeps its size reuses the
            // previous ranking.
            int favoriteCount = state.favorites.size();
            boolean unchanged = state.selectedLiveCategory.equals(lastQuery) &&
                    items.size() == lastItemCount &&
                    guideReady == lastGuideLoaded &&
                    favoriteCount == lastFavoriteCount &&
                    TitleMatcher.generation == lastVersion;
            // The same list object is returned on a hit, so callers share cachedResult.
            if (unchanged) return cachedResult;

            // Ranking uses the current time, but the time is not part of the cache key, so a hit
            // keeps the order from the last ranking; refresh calls resetCache first to get a fresh
            // one.
            ArrayList ranked = SportsEventFilter.rankEvents(state.selectedLiveCategory, items,
                    state.favorites, state.guide, System.currentTimeMillis());
            lastQuery = state.selectedLiveCategory;
            lastItemCount = items.size();
            lastGuideLoaded = guideReady;
            lastFavoriteCount = favoriteCount;
            lastVersion = TitleMatcher.generation;
            cachedResult = ranked;
            return ranked;
        }

        List filtered = new ArrayList();
        for (Object obj : items) {
            ChannelInfo channel = (ChannelInfo) obj;
            String raw = channel.group;
            // A null or blank group is filed under Uncategorized, so selecting that label lists
            // such channels; other groups are compared trimmed and case-sensitively.
            String category = raw != null && !raw.trim().isEmpty()
                    ? raw.trim() : "Uncategorized";
            if (state.selectedLiveCategory.equals(category)) {
                filtered.add(channel);
            }
        }

        // Categories that only mention a sport, outside CATEGORIES, are reordered by guide timing
        // when at least two channels match and the guide is loaded.
        if (SportsEventFilter.hasSportsKeyword(state.selectedLiveCategory)) {
            XmltvGuide guide = state.guide;
            long now = System.currentTimeMillis();
            if (filtered.size() >= 2 && guide != null && guide.loaded) {
                ArrayList ranked = new ArrayList();
                ArrayList unranked = new ArrayList(filtered.size());
                for (int order = 0; order < filtered.size(); order++) {
                    ChannelInfo ch = (ChannelInfo) filtered.get(order);
                    int score = SportsEventFilter.computeTimeScore(ch, 1, guide, now);
                    // Channels scoring above zero move to the front, sorted by SortComparator(20);
                    // the rest follow in their category order, and if none score the list is left
                    // as filtered.
                    if (score > 0) {
                        ranked.add(new RankedEvent(ch, 1, order, score));
                    } else {
                        unranked.add(ch);
                    }
                }
                if (!ranked.isEmpty()) {
                    Collections.sort(ranked, new SortComparator(20));
                    filtered = new ArrayList(filtered.size());
                    for (Object obj : ranked) {
                        filtered.add(((RankedEvent) obj).channel);
                    }
                    filtered.addAll(unranked);
                }
            }
        }
        return filtered;
    }

    /**
     * A null query acts as empty; the query is trimmed and lower-cased in Locale.ROOT before
     * AppState.matchesQuery tests each name, and matches keep categoryNames order.
     */
    public final ArrayList searchCategories(String query) {
        if (query == null) {
            query = "";
        }
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        ArrayList matches = new ArrayList();
        Iterator iter = categoryNames.iterator();
        while (iter.hasNext()) {
            String category = (String) iter.next();
            if (AppState.matchesQuery(categoryNames, category, normalized)) {
                matches.add(category);
            }
        }
        return matches;
    }

    /**
     * Setting lastItemCount to -1 alone forces the next filterItems call to rank again, since no list
     * size can match it.
     */
    public final void resetCache() {
        // lastGuideLoaded, lastFavoriteCount and lastVersion are kept; only the query, size and
        // result are cleared.
        lastQuery = "";
        lastItemCount = -1;
        cachedResult = Collections.emptyList();
    }

    public final void startLoading() {
        if (loading) return;
        loading = true;
        // Credentials are read now on the calling thread and handed to the task, so the background
        // work uses this snapshot.
        String server = state.server;
        String username = state.username;
        String password = state.password;
        ArrayList sportsCategories = new ArrayList();
        // Only live categories whose label contains a sports keyword are handed over, as
        // label-to-id entries.
        for (Map.Entry entry : state.liveCategoryIdByLabel.entrySet()) {
            String key = (String) entry.getKey();
            if (!SportsEventFilter.hasSportsKeyword(key)) continue;
            sportsCategories.add(entry);
        }
        state.ioExecutor.execute(new BackgroundTask(this, sportsCategories, server, username, password, 3));
    }

    public final void refresh() {
        // Only acts on page 3 in the live TV section (1).
        if (state.pageIndex != 3 || state.catalogSection != 1) return;
        // The schedule is rebuilt on every refresh, even when the channel list is left alone.
        renderSchedule();

        String category = state.selectedLiveCategory;
        if (SportsEventFilter.CATEGORIES.contains(category)) {
            // Forces filterItems to rank again so a time-based order can change between refreshes.
            resetCache();
            // The fresh ranking also passes through searchChannels with the current filterKey
            // before comparison.
            ArrayList items = state.searchChannels(filterItems(state.items), state.filterKey, System.currentTimeMillis());
            // A changed list replaces the display and returns, skipping the progress repaint
            // below.
            if (!AppState.sameChannels(visibleItems, items)) {
                showItems(items);
                return;
            }
        }
        // Only the progress of the rows already shown is redrawn
        if (channelAdapter != null && channelAdapter.getItemCount() > 0) {
            int count = channelAdapter.getItemCount();
            // With a payload, RecyclerView hands progress_refresh to the adapter's bind call,
            // which can then update each row partly.
            channelAdapter.notifyItemRangeChanged(0, count, "progress_refresh");
        }
    }

    public final void selectCategory(String category) {
        // Nothing happens when the category is already selected, already loaded and no load is
        // pending; reselecting while loading goes through again.
        if (category.equals(state.selectedLiveCategory) && category.equals(state.loadedLiveCategory) && !state.liveCategoryLoading) {
            return;
        }
        // Scroll position resets only on a real change of category.
        if (!category.equals(state.selectedLiveCategory)) {
            pendingIndex = 0;
            pendingOffset = 0;
        }
        state.selectedLiveCategory = category;
        // Any text filter is cleared with each category switch.
        state.filterKey = "";
        if (state.currentChannel != null && host.livePlayback.player != null) {
            // Raised only while a channel is current and the live player exists, before
            // reloadScreen rebuilds the page.
            state.keepPlayerOnRebuild = true;
        }
        if (SportsEventFilter.CATEGORIES.contains(category)) {
            state.loadedLiveCategory = category;
            // liveCategoryLoading ends up true when nothing is cached on a non-M3U service, whether a
            // load was already running or is started here.
            boolean needsLoading = !state.isM3u && cachedItems.isEmpty();
            state.liveCategoryLoading = needsLoading && loading;
            if (needsLoading && !loading) {
                state.liveCategoryLoading = true;
                startLoading();
            }
            activity.reloadScreen();
            return;
        }

        // Lookup order: liveChannelsByCategory, then queryCache with a background refetch, then
        // liveCategoryIdByLabel with an empty list while fetching.
        List sportsList = state.liveChannelsByCategory.get(category);
        // A ready list fills state.channels with no fetch and clears the loading flag.
        if (sportsList != null) {
            state.channels.clear();
            state.channels.addAll(sportsList);
            state.loadedLiveCategory = category;
            state.liveCategoryLoading = false;
            activity.reloadScreen();
            return;
        }

        List queryList = state.queryCache.get(category);
        if (queryList != null) {
            state.channels.clear();
            state.channels.addAll(queryList);
            state.loadedLiveCategory = category;
            state.liveCategoryLoading = false;
            activity.reloadScreen();
            String type = state.liveCategoryIdByLabel.get(category);
            if (type != null) {
                // The cached list is shown at once and fetched again in the background; this path
                // passes true to the task, the empty-list path below passes false.
                state.ioExecutor.execute(new CategoryContentLoadTask(this, state.server, state.username, state
                        .password, type, category, true, 0));
            }
            return;
        }

        // With no cached list, the screen is emptied and liveCategoryLoading is set until the fetch
        // completes. An unknown category only reloads the screen.
        if (state.liveCategoryIdByLabel.containsKey(category)) {
            state.channels.clear();
            state.liveCategoryLoading = true;
            String type = state.liveCategoryIdByLabel.get(category);
            if (type != null) {
                state.ioExecutor.execute(new CategoryContentLoadTask(this, state.server, state.username, state
                        .password, type, category, false, 0));
            }
        }
        activity.reloadScreen();
    }

    public final void cancelRefresh() {
        // Removes any pending refreshTask posts from mainHandler; a task already running is not
        // affected.
        mainHandler.removeCallbacks(refreshTask);
    }

    public final void showItems(ArrayList items) {
        // Items are copied, so later changes to the caller's list don't reach the display until
        // showItems runs again.
        visibleItems.clear();
        visibleItems.addAll(items);
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
        if (state.timeView != null) {
            // The count label and the no-match view are updated only when those views exist; an
            // empty list shows the no-match view.
            state.timeView.setText(activity.catalogScreen.formatCount(items.size()));
        }
        if (state.noMatchView != null) {
            state.noMatchView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public final void renderSchedule() {
        // Does nothing before the schedule container has been created.
        if (scheduleContainer == null) return;
        scheduleContainer.removeAllViews();
        ChannelInfo channel = state.currentChannel;
        long now = System.currentTimeMillis();
        // Up to three upcoming programmes are fetched by the channel's EPG key; no channel or an
        // empty key falls back to the message below.
        List programmes = channel != null && !state.guide.epgKey(channel).isEmpty()
                ? state.guide.upcoming(state.guide.epgKey(channel), now, 3) : Collections.emptyList();
        if (programmes.isEmpty()) {
            TextView empty = IptvUtils.createTextView(activity, channel == null
                    ? "Select a channel to view upcoming shows" : "No upcoming schedule", 12, TEXT_MUTED, false);
            // Schedule rows and labels are made non-focusable and non-clickable so they never take
            // focus or clicks.
            empty.setFocusable(false);
            empty.setClickable(false);
            scheduleContainer.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (int index = 0; index < programmes.size(); index++) {
            Programme programme = (Programme) programmes.get(index);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(false);
            row.setClickable(false);
            // Start time formats as HH:mm in the device's default locale and time zone, so 18:30
            // UTC shows as 19:30 in UTC+1.
            TextView time = IptvUtils.createTextView(activity, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(programme.start)), 12, ACCENT, true);
            time.setFocusable(false);
            time.setClickable(false);
            LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeLp.setMarginEnd(IptvUtils.dpToPx(activity, 8.0f));
            row.addView(time, timeLp);
            TextView title = IptvUtils.createTextView(activity, programme.title, 12, TEXT_PRIMARY, false);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setFocusable(false);
            title.setClickable(false);
            // Zero width with weight 1 gives the title all space left after the time, cut with an
            // ellipsis at the end.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows after the first get a 3 dp top gap.
            if (index > 0) rowLp.topMargin = IptvUtils.dpToPx(activity, 3.0f);
            scheduleContainer.addView(row, rowLp);
        }
    }

}
