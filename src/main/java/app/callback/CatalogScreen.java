/*
 * Serves several unrelated roles that share six untyped slots, and the kind set by the constructor
 * decides how each method reads them. For kind 0, the slots hold media period ids:
 * findPlayingPeriod picks the id that matches the player's position, and computeDiff rebuilds
 * store as a map from each tracked id to a Timeline. For kind 5, the slots hold the parts of an
 * HTTP request; buildRequest turns them back into a builder and toString prints them. For the
 * catalogue role, buildScreen rebuilds the whole screen from an AppState: it calls buildList,
 * which calls collectChannels for the history sections, and formatCount for the count labels.
 * toggleFavorite saves the changed favorites and either rebuilds the screen or relabels the
 * favorite button.
 */
package app.callback;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.ui.PlayerView;

import app.account.AccountScreen;
import app.activation.ConnectClickListener;
import app.playback2.SavedService;
import app.playback2.ChannelAdapter;
import app.playback2.AppState;
import app.playback2.ChannelInfo;
import app.playback2.HistoryEntry;
import app.playback2.DeferredAction;
import app.playback2.DeferredScroll;
import app.playback2.DpadKeyListener;
import app.playback2.BlockRightKeyListener;
import app.playback2.HistoryStore;
import app.playback2.IptvUtils;
import app.playback2.ItemClickHandler;
import app.playback2.ItemListAdapter;
import app.playback2.LivePlaybackController;
import app.playback2.MovieBrowserScreen;
import app.playback2.Palette;
import app.playback2.LiveChannelScreen;
import app.playback2.PlayerHost;
import app.playback2.RecyclerScrollListener;
import app.playback2.ScrollPositionListener;
import app.playback2.SearchTextWatcher;
import app.playback2.SportsEventFilter;
import app.playback2.ThemeUtils;
import app.cache.PlaylistCacheEntry;
import app.core.PlayerTaskRunnable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import collect.ImmutableMapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import net.http.RequestBuilder;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.http2.Http2Connection;

import tv.nova.player.MainActivity;

/**
 * One class serves several roles chosen by kind. Each role reads the shared slots as different
 * types, so a cast only holds for the kind that filled them. Kinds 0, 1 and 5 have their own
 * constructors; the general one takes any kind (kind 3 is the catalogue screen).
 */
public final class CatalogScreen {

    // Selects which of the shared roles this instance plays; the slots below hold different objects per kind.
    public final int kind;
    /**
     * Final and set once: the Timeline.Period for kind 0, the HttpUrl for kind 5, the TaskRunner
     * for kind 1, and the MainActivity that the catalogue methods cast it to.
     */
    public final Object owner;
    /**
     * Holds the ImmutableList of active period ids for kind 0, the method string for kind 5, and
     * the AppState for the catalogue role; a cast to the wrong one of these fails at run time.
     */
    public Object state;
    /**
     * Holds the ImmutableMap from period id to Timeline for kind 0, which computeDiff replaces on
     * every call. Holds the Headers for kind 5 and the AccountScreen that collectChannels uses to
     * look up saved services.
     */
    public Object store;
    /**
     * Holds a MediaPeriodId for kind 0, the RequestBody for kind 5, and the PlayerHost whose
     * player and position history the catalogue methods use.
     */
    public Object controller;
    /**
     * Holds a MediaPeriodId for kind 0, the tags Map for kind 5, and the LiveChannelScreen that
     * buildScreen drives in section 1.
     */
    public Object screen;
    /**
     * Holds a MediaPeriodId for kind 0, the MovieBrowserScreen that renders section 2, and the
     * listener that kind 1 stores.
     */
    public Object secondary;

    /**
     * Kind 0: owner holds the Timeline.Period passed in, and state and store start as the empty
     * ImmutableList and ImmutableMap.
     */
    public CatalogScreen(Timeline.Period period) {
        this.kind = 0;
        this.owner = period;
        // Because state and store start empty, computeDiff can run before any period is tracked.
        // It then takes the three-slot branch, and since controller, screen and secondary start
        // null, notifyPeriod skips all three, leaving store an empty map.
        this.state = ImmutableList.of();
        this.store = ImmutableMap.of();
    }

    /**
     * A period matches only on the same uid. For an ad, adGroupIndex and adIndexInAdGroup must
     * equal the ad group and ad index. Otherwise adGroupIndex must be C.INDEX_UNSET and
     * nextAdGroupIndex must equal the last argument.
     */
    public static boolean isSamePeriod(MediaPeriodId mediaPeriodId, Object uid, boolean isAd, int adGroupIndex, int adIndex, int nextAdGroupIndex) {
        // Only the uid is compared here. A null uid, which comes from an empty timeline, fails the
        // equals check, so no id matches while the timeline is empty.
        if (!mediaPeriodId.periodUid.equals(uid)) {
            return false;
        }
        // The content case ties a period to the ad group that follows the position. For example,
        // content before ad group 2 matches an id with adGroupIndex unset and nextAdGroupIndex 2,
        // but not one with nextAdGroupIndex 1, so the same period before and after an ad break
        // gives different ids.
        if ((isAd && mediaPeriodId.adGroupIndex == adGroupIndex && mediaPeriodId.adIndexInAdGroup == adIndex) || (!isAd && mediaPeriodId.adGroupIndex == C.INDEX_UNSET && mediaPeriodId.nextAdGroupIndex == nextAdGroupIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first id in activePeriods that matches what the player is showing now.
     * lastValidPeriod is consulted only when the list is empty, and null is returned when nothing
     * matches. The period argument serves as a scratch object that getPeriod fills.
     */
    public static MediaPeriodId findPlayingPeriod(Player player, ImmutableList activePeriods, MediaPeriodId lastValidPeriod, Timeline.Period period) {
        Timeline timeline = player.getCurrentTimeline();
        int periodIndex = player.getCurrentPeriodIndex();
        // With an empty timeline the uid is null and nextAdGroupIndex stays C.INDEX_UNSET.
        Object playingPeriodUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(periodIndex);
        int nextAdGroupIndex = C.INDEX_UNSET;
        if (!player.isPlayingAd() && !timeline.isEmpty()) {
            // The receiver call getPeriod runs before its argument is evaluated, so
            // positionInWindowUs is read only after period has been filled. The subtraction turns
            // window time into period time: 5000 ms into the window, for a period that starts
            // 2,000,000 us into the window, gives 3,000,000 us into the period.
            nextAdGroupIndex = timeline.getPeriod(periodIndex, period, false).getAdGroupIndexAfterPositionUs(Util.msToUs(player.getCurrentPosition()) - period.positionInWindowUs);
        }
        // The ad state and nextAdGroupIndex are the same for every candidate, so the list order
        // decides the result when more than one id would match.
        for (int i = 0; i < activePeriods.size(); ++i) {
            MediaPeriodId activePeriod = (MediaPeriodId) activePeriods.get(i);
            if (isSamePeriod(activePeriod, playingPeriodUid, player.isPlayingAd(), player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup(), nextAdGroupIndex)) {
                return activePeriod;
            }
        }
        // The remembered id is used only when no active ids are known at all; a non-empty list
        // with no match gives null even if lastValidPeriod would match.
        if (activePeriods.isEmpty() && lastValidPeriod != null && isSamePeriod(lastValidPeriod, playingPeriodUid, player.isPlayingAd(), player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup(), nextAdGroupIndex)) {
            return lastValidPeriod;
        }
        return null;
    }

    /**
     * Adds one id to the builder, taking its Timeline from the given timeline when that still
     * contains the period's uid. Otherwise it keeps the Timeline stored for the id by the previous
     * computeDiff, and otherwise it drops the id. A null id, such as an unset slot, adds nothing.
     */
    public void notifyPeriod(ImmutableMapBuilder builder, MediaPeriodId mediaPeriodId, Timeline timeline) {
        if (mediaPeriodId == null) {
            return;
        }
        if (timeline.getIndexOfPeriod(mediaPeriodId.periodUid) != C.INDEX_UNSET) {
            builder.put(mediaPeriodId, timeline);
        } else {
            // Reads the store from before this round, because computeDiff assigns the new map only
            // after every notifyPeriod call has finished.
            Timeline fallbackTimeline = (Timeline) ((ImmutableMap) this.store).get(mediaPeriodId);
            if (fallbackTimeline != null) {
                builder.put(mediaPeriodId, fallbackTimeline);
            }
        }
    }

    /**
     * store is replaced, never merged: only ids passed here survive. With state empty, screen,
     * secondary and controller are each added at most once, skipped when Objects.equal finds them
     * equal to one already added. Otherwise every id in state is added, plus controller when
     * state lacks it.
     */
    public void computeDiff(Timeline timeline) {
        // The new map is filled here while the old store stays readable for the fallback in
        // notifyPeriod.
        ImmutableMapBuilder builder = new ImmutableMapBuilder(4, 9);
        if (((ImmutableList) this.state).isEmpty()) {
            this.notifyPeriod(builder, (MediaPeriodId) this.screen, timeline);
            if (!Objects.equal((MediaPeriodId) this.secondary, (MediaPeriodId) this.screen)) {
                this.notifyPeriod(builder, (MediaPeriodId) this.secondary, timeline);
            }
            if (!Objects.equal((MediaPeriodId) this.controller, (MediaPeriodId) this.screen) && !Objects.equal((MediaPeriodId) this.controller, (MediaPeriodId) this.secondary)) {
                this.notifyPeriod(builder, (MediaPeriodId) this.controller, timeline);
            }
        } else {
            // Every active id is added in list order; each uses the new timeline when that has its
            // uid, or the previous mapping otherwise.
            for (int i = 0; i < ((ImmutableList) this.state).size(); ++i) {
                this.notifyPeriod(builder, (MediaPeriodId) ((ImmutableList) this.state).get(i), timeline);
            }
            // contains uses equals, so an id equal to controller that is already in state is not
            // added a second time.
            if (!((ImmutableList) this.state).contains((MediaPeriodId) this.controller)) {
                this.notifyPeriod(builder, (MediaPeriodId) this.controller, timeline);
            }
        }
        // Assigned last because each notifyPeriod call above may read the previous map; an id that
        // none of them added is dropped from the new map.
        this.store = builder.build();
    }

    /**
     * Stores the slots exactly as given, with no checks and no defaults. The catalogue methods
     * cast owner to MainActivity, state to AppState, store to AccountScreen, controller to
     * PlayerHost, screen to LiveChannelScreen and secondary to MovieBrowserScreen, so a catalogue
     * instance needs those types in those slots.
     */
    public CatalogScreen(Object owner, Object state, Object store, Object controller, Object screen, Object secondary, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
        this.store = store;
        this.controller = controller;
        this.screen = screen;
        this.secondary = secondary;
    }

    /**
     * Returns a new list for the current catalogSection, so callers can change it without touching
     * AppState. Section 1 copies channels, section 2 copies visibleChannels, and sections 4 and 5
     * come from watch history. Every other section keeps the favorites, taking them from channels
     * first and then from visibleChannels, each in its own order.
     */
    public ArrayList buildList() {
        AppState state = (AppState) this.state;
        int mode = state.catalogSection;
        if (mode == 1) {
            return new ArrayList(state.channels);
        }
        if (mode == 2) {
            return new ArrayList(state.visibleChannels);
        }
        if (mode == 4 || mode == 5) {
            return this.collectChannels(mode == 5);
        }
        ArrayList<ChannelInfo> result = new ArrayList();
        Iterator<ChannelInfo> iterator = state.channels.iterator();
        while (iterator.hasNext()) {
            ChannelInfo channelInfo = iterator.next();
            if (!state.favorites.contains(channelInfo.key)) continue;
            result.add(channelInfo);
        }
        iterator = state.visibleChannels.iterator();
        while (iterator.hasNext()) {
            ChannelInfo channelInfo = iterator.next();
            if (!state.favorites.contains(channelInfo.key)) continue;
            result.add(channelInfo);
        }
        return result;
    }

    /**
     * Turns a kind 5 instance back into a RequestBuilder. The tags map is copied so that edits
     * through the builder leave this instance's map unchanged, and the headers come back as a
     * mutable builder seeded with the current headers.
     */
    public RequestBuilder buildRequest() {
        RequestBuilder builder = new RequestBuilder(false);
        builder.tags = new LinkedHashMap();
        builder.url = (HttpUrl) this.owner;
        builder.method = (String) this.state;
        RequestBody body = (RequestBody) this.controller;
        builder.body = body;
        Map tags = (Map) this.screen;
        builder.tags = tags.isEmpty() ? new LinkedHashMap() : new LinkedHashMap(tags);
        builder.headers = ((Headers) this.store).newBuilder();
        return builder;
    }

    /**
     * Throws away the current screen and builds a new one for the current catalogSection. Section
     * 1 builds a three-column live layout through the LiveChannelScreen and section 2 hands off to
     * the movie screen. Every other section gets a list column and a player column, and in each
     * built layout the new root view replaces the activity's whole content view.
     */
    public void buildScreen() {
        AppState state = (AppState) this.state;
        // Set before the section branches, so every section, including the movie hand-off, records
        // page 3.
        state.pageIndex = 3;
        int mode = state.catalogSection;
        if (mode == 1) {
            LiveChannelScreen liveScreen = (LiveChannelScreen) this.screen;
            AppState browser = liveScreen.state;
            // The live screen keeps its own AppState, which gets the same page index and is the
            // state that the rest of this branch reads and writes.
            browser.pageIndex = 3;
            // keepPlayerOnRebuild is read and then cleared, so the request covers this one rebuild
            // only. The old playerView is captured here before it is replaced further down.
            boolean keepPlayer = browser.keepPlayerOnRebuild;
            PlayerView previousView = browser.playerView;
            browser.keepPlayerOnRebuild = false;
            PlayerHost playback = liveScreen.host;
            if (!keepPlayer) {
                // Unless a rebuild asked to keep the player, the player is released before any new
                // view exists.
                playback.releasePlayer();
            }
            liveScreen.resetCache();
            // Both counters advance on every live rebuild, so any value read before this point no
            // longer equals the current one afterwards.
            browser.requestCounter.incrementAndGet();
            liveScreen.requestCounter.incrementAndGet();
            MainActivity activity = liveScreen.activity;
            // The list comes from the activity's own catalogue instance and its AppState, not
            // necessarily from this one.
            browser.items = activity.catalogScreen.buildList();
            ArrayList categories = liveScreen.categoryNames;
            categories.clear();
            ArrayList names = new ArrayList<>();
            LinkedHashMap knownCategories = browser.liveCategoryIdByLabel;
            // Labels already known from the source take priority; the channels' groups are counted
            // only when none are known.
            if (!knownCategories.isEmpty()) {
                names.addAll(knownCategories.keySet());
            } else {
                // Builds the category list from the channels' own groups
                LinkedHashMap counts = liveScreen.categoryCounts;
                counts.clear();
                for (ChannelInfo channel : (ArrayList<ChannelInfo>) browser.channels) {
                    String category = channel.group;
                    String key;
                    if (category != null && !category.trim().isEmpty()) {
                        key = channel.group.trim();
                    } else {
                        key = "Uncategorized";
                    }
                    // Group names are trimmed, and blank or null groups are grouped together. For
                    // example, the groups "News", " News " and null give News=2 and
                    // Uncategorized=1.
                    counts.put(key, counts.containsKey(key) ? ((Integer) counts.get(key)).intValue() + 1 : 1);
                }
                names.addAll(counts.keySet());
            }
            // Only the collected names are sorted. The fixed sports categories go in front
            // unsorted, so they always lead the list.
            Collections.sort(names, IptvUtils.categoryNameOrder);
            categories.addAll(SportsEventFilter.CATEGORIES);
            categories.addAll(names);
            // The items are first narrowed by the live screen's filter, then searched with
            // filterKey at the current time; the result replaces the contents of visibleItems in
            // place.
            ArrayList filtered = browser.searchChannels(liveScreen.filterItems(browser.items), browser.filterKey, System.currentTimeMillis());
            ArrayList visible = liveScreen.visibleItems;
            // Cleared and refilled rather than replaced, so any object that holds this same list
            // sees the new contents.
            visible.clear();
            visible.addAll(filtered);
            // The category search reuses the text left in the category box, and its result drives
            // both the count shown at the top and the empty hint.
            ArrayList shownCategories = liveScreen.searchCategories(liveScreen.lastFilter);
            // Every view reference from the previous layout is cleared before the new one is
            // built, so code that checks these fields sees either the new views or null.
            browser.gridAdapter = null;
            browser.listAdapter = null;
            liveScreen.recyclerView = null;
            liveScreen.channelAdapter = null;
            browser.noMatchView = null;
            liveScreen.hintText = null;
            browser.emptyView = null;
            browser.focusTarget = null;
            LinearLayout root = IptvUtils.createScreenLayout(activity);
            int background = LiveChannelScreen.BG_DARK;
            root.setBackgroundColor(background);
            root.addView(IptvUtils.createHeader(activity, browser, "YOUR ENTERTAINMENT"));
            LinearLayout columns = new LinearLayout(activity);
            // Orientation 0 is horizontal, so the three panels sit side by side.
            columns.setOrientation(0);
            // A height of 0 with weight 1 makes the row fill the space left under the header.
            // Inside it, the panels get widths in the ratio 0.88 : 0.96 : 1.36, so the category
            // column takes 0.88 / 3.2, or 27.5 percent.
            LinearLayout.LayoutParams columnsParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            columnsParams.topMargin = IptvUtils.dpToPx(activity, 14.0f);
            root.addView(columns, columnsParams);
            LinearLayout categoryPanel = new LinearLayout(activity);
            categoryPanel.setOrientation(1);
            categoryPanel.setPaddingRelative(IptvUtils.dpToPx(activity, 9.0f), IptvUtils.dpToPx(activity, 8.0f), IptvUtils.dpToPx(activity, 9.0f), IptvUtils.dpToPx(activity, 8.0f));
            int categoryRadius = IptvUtils.dpToPx(activity, 16.0f);
            int panel = LiveChannelScreen.SURFACE;
            categoryPanel.setBackground(IptvUtils.roundedBackground(panel, categoryRadius, 0, 0));
            ViewGroup.MarginLayoutParams categoryParams = new LinearLayout.LayoutParams(0, -1, 0.88f);
            categoryParams.setMarginEnd(IptvUtils.dpToPx(activity, 12.0f));
            columns.addView(categoryPanel, categoryParams);
            LinearLayout categoryHeader = new LinearLayout(activity);
            categoryHeader.setGravity(16);
            categoryPanel.addView(categoryHeader, new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 46.0f)));
            int textPrimary = LiveChannelScreen.TEXT_PRIMARY;
            categoryHeader.addView(IptvUtils.createTextView(activity, "Catalog", 20, textPrimary, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
            String categoryCount = "" + shownCategories.size();
            int textAccent = LiveChannelScreen.ACCENT;
            categoryHeader.addView(liveScreen.summaryText = IptvUtils.createTextView(activity, categoryCount, 12, textAccent, true));
            liveScreen.searchBox = IptvUtils.createInputField(activity, "Search name or number", liveScreen.lastFilter);
            LinearLayout.LayoutParams categorySearchParams = new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 44.0f));
            categorySearchParams.bottomMargin = IptvUtils.dpToPx(activity, 8.0f);
            categoryPanel.addView(liveScreen.searchBox, categorySearchParams);
            // The watcher with argument 0 is tied to the category box; the channel box below uses
            // argument 1.
            liveScreen.searchBox.addTextChangedListener(new SearchTextWatcher(liveScreen, 0));
            ListView categoryList = new ListView(activity);
            liveScreen.listView = categoryList;
            categoryList.setDivider(null);
            categoryList.setDividerHeight(IptvUtils.dpToPx(activity, 6.0f));
            categoryList.setCacheColorHint(0);
            categoryList.setSelector(android.R.color.transparent);
            categoryList.setAdapter(browser.listAdapter = new ItemListAdapter(liveScreen, activity, shownCategories, 1));
            IptvUtils.styleListView(categoryList);
            int categoryIndex = liveScreen.scrollIndex;
            int categoryOffset = liveScreen.scrollOffset;
            categoryList.setOnScrollListener(new ScrollPositionListener(liveScreen));
            // Posted to run once the list is laid out, with the position saved in scrollIndex and
            // scrollOffset; the scroll listener added just above keeps those values up to date.
            categoryList.post(new DeferredScroll(categoryIndex, categoryOffset, 0, categoryList));
            categoryList.setOnItemClickListener(new ItemClickHandler(liveScreen, 1));
            ViewGroup categoryFrame = new FrameLayout(activity);
            categoryFrame.addView(categoryList, new FrameLayout.LayoutParams(-1, -1));
            int textMuted = LiveChannelScreen.TEXT_MUTED;
            (liveScreen.hintText = IptvUtils.createTextView(activity, "No matching categories.", 14, textMuted, false)).setGravity(17);
            // Visibility 0 shows the hint and 8 removes it from layout, so it appears only when no
            // category matches the search.
            liveScreen.hintText.setVisibility(shownCategories.isEmpty() ? 0 : 8);
            categoryFrame.addView(liveScreen.hintText, new FrameLayout.LayoutParams(-1, -1));
            categoryPanel.addView(categoryFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            LinearLayout channelPanel = new LinearLayout(activity);
            channelPanel.setOrientation(1);
            channelPanel.setPaddingRelative(IptvUtils.dpToPx(activity, 9.0f), IptvUtils.dpToPx(activity, 8.0f), IptvUtils.dpToPx(activity, 9.0f), IptvUtils.dpToPx(activity, 8.0f));
            channelPanel.setBackground(IptvUtils.roundedBackground(panel, IptvUtils.dpToPx(activity, 16.0f), 0, 0));
            ViewGroup.MarginLayoutParams channelParams = new LinearLayout.LayoutParams(0, -1, 0.96f);
            channelParams.setMarginEnd(IptvUtils.dpToPx(activity, 12.0f));
            columns.addView(channelPanel, channelParams);
            LinearLayout channelHeader = new LinearLayout(activity);
            channelHeader.setGravity(16);
            channelPanel.addView(channelHeader, new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 46.0f)));
            // The header falls back to "Channels" when no category is selected.
            TextView categoryTitle = IptvUtils.createTextView(activity, browser.selectedLiveCategory.isEmpty() ? "Channels" : browser.selectedLiveCategory, 18, textPrimary, true);
            categoryTitle.setSingleLine(true);
            TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
            categoryTitle.setEllipsize(ellipsize);
            channelHeader.addView(categoryTitle, new LinearLayout.LayoutParams(0, -2, 1.0f));
            String status;
            // Loading takes priority over the count, and the count is shown only once a category
            // is selected; formatCount then gives text such as "24 CHANNELS".
            if (browser.liveCategoryLoading) {
                status = "LOADING CHANNELS";
            } else if (browser.selectedLiveCategory.isEmpty()) {
                status = "SELECT A CATEGORY";
            } else {
                int size = visible.size();
                status = activity.catalogScreen.formatCount(size);
            }
            channelHeader.addView(browser.timeView = IptvUtils.createTextView(activity, status, 11, textAccent, true));
            // Three layouts are possible: a loading message while a selected category loads, the
            // searchable channel list once it has loaded, or a prompt when no category is
            // selected.
            if (!browser.selectedLiveCategory.isEmpty() && browser.liveCategoryLoading) {
                browser.searchField = null;
                (browser.emptyView = IptvUtils.createTextView(activity, "Loading channels…", 18, textAccent, true)).setGravity(17);
                channelPanel.addView(browser.emptyView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                // While loading there is no channel list, so the category list receives focus
                // instead.
                browser.focusTarget = categoryList;
            } else if (!browser.selectedLiveCategory.isEmpty()) {
                browser.searchField = IptvUtils.createInputField(activity, "Search channels or live show", browser.filterKey);
                LinearLayout.LayoutParams channelSearchParams = new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 44.0f));
                channelSearchParams.bottomMargin = IptvUtils.dpToPx(activity, 8.0f);
                channelPanel.addView(browser.searchField, channelSearchParams);
                browser.searchField.addTextChangedListener(new SearchTextWatcher(liveScreen, 1));
                RecyclerView channelRecycler = new RecyclerView(activity, null);
                LinearLayoutManager manager = new LinearLayoutManager(activity);
                channelRecycler.setLayoutManager(manager);
                channelRecycler.setItemViewCacheSize(16);
                channelRecycler.setClipToPadding(false);
                channelRecycler.setAdapter(liveScreen.channelAdapter = new ChannelAdapter(liveScreen));
                int channelIndex = liveScreen.pendingIndex;
                int channelOffset = liveScreen.pendingOffset;
                RecyclerScrollListener scrollListener = new RecyclerScrollListener(liveScreen, manager);
                channelRecycler.addOnScrollListener(scrollListener);
                // Index 0 is where a new list starts anyway, so no scroll is posted for it. An
                // index past the end is ignored: with 10 visible channels, a saved index of 12 is
                // skipped.
                if (channelIndex > 0 && channelIndex < visible.size()) {
                    channelRecycler.post(new DeferredScroll(channelIndex, channelOffset, 1, manager));
                }
                liveScreen.recyclerView = channelRecycler;
                ViewGroup channelFrame = new FrameLayout(activity);
                channelFrame.addView(channelRecycler, new FrameLayout.LayoutParams(-1, -1));
                (browser.noMatchView = IptvUtils.createTextView(activity, "No matching channels.", 14, textMuted, false)).setGravity(17);
                // Shown only when the category's search leaves no channels.
                browser.noMatchView.setVisibility(visible.isEmpty() ? 0 : 8);
                channelFrame.addView(browser.noMatchView, new FrameLayout.LayoutParams(-1, -1));
                channelPanel.addView(channelFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                browser.focusTarget = channelRecycler;
            } else {
                browser.searchField = null;
                (browser.emptyView = IptvUtils.createTextView(activity, "Choose a category to view its channels.", 15, textMuted, false)).setGravity(17);
                channelPanel.addView(browser.emptyView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                browser.focusTarget = categoryList;
            }
            LinearLayout detailPanel = new LinearLayout(activity);
            detailPanel.setOrientation(1);
            detailPanel.setPaddingRelative(IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 10.0f), IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 10.0f));
            detailPanel.setBackground(IptvUtils.roundedBackground(panel, IptvUtils.dpToPx(activity, 18.0f), 0, 0));
            columns.addView(detailPanel, new LinearLayout.LayoutParams(0, -1, 1.36f));
            LinearLayout detailHeader = new LinearLayout(activity);
            detailHeader.setGravity(16);
            detailPanel.addView(detailHeader, new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 40.0f)));
            ChannelInfo current = browser.currentChannel;
            (browser.titleView = IptvUtils.createTextView(activity, current == null ? "Choose a channel" : current.name, 16, textPrimary, true)).setMaxLines(2);
            browser.titleView.setEllipsize(ellipsize);
            browser.titleView.setGravity(16);
            detailHeader.addView(browser.titleView, new LinearLayout.LayoutParams(-1, -1));
            FrameLayout playerFrame = new FrameLayout(activity);
            playerFrame.setBackground(IptvUtils.roundedBackground(-16777216, IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 1.0f), Color.rgb(39, 56, 68)));
            LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            playerParams.topMargin = IptvUtils.dpToPx(activity, 4.0f);
            detailPanel.addView(playerFrame, playerParams);
            PlayerView playerView = new PlayerView(activity);
            playerView.setUseController(true);
            playerView.setShowBuffering(1);
            playerView.setResizeMode(0);
            playerView.setFocusable(true);
            // 262144 is ViewGroup.FOCUS_AFTER_DESCENDANTS, so the player's controls get focus
            // before the player view itself.
            playerView.setDescendantFocusability(262144);
            playback.configureController(playerView);
            browser.playerView = playerView;
            LivePlaybackController session = playback.livePlayback;
            ExoPlayer player = session.player;
            // Hands a kept player over from the previous view instead of restarting it
            if (player != null) {
                if (keepPlayer && previousView != null) {
                    // A view handed back as previousView gets nothing new; otherwise the player
                    // moves to the new view and the old view lets go of it.
                    if (previousView != playerView) {
                        playerView.setPlayer(player);
                        previousView.setPlayer(null);
                    }
                } else {
                    playerView.setPlayer(player);
                }
            }
            playerFrame.addView(browser.playerView, new FrameLayout.LayoutParams(-1, -1));
            (browser.placeholderView = IptvUtils.createTextView(activity, "Select a channel to play", 16, textMuted, true)).setGravity(17);
            // The placeholder is removed only when a channel is chosen and a player exists;
            // otherwise it covers the empty player.
            if (browser.currentChannel != null && session.player != null) {
                browser.placeholderView.setVisibility(8);
            }
            playerFrame.addView(browser.placeholderView, new FrameLayout.LayoutParams(-1, -1));
            playback.addDebugOverlay(playerFrame);
            LinearLayout upNext = new LinearLayout(activity);
            upNext.setOrientation(1);
            upNext.setFocusable(false);
            upNext.setClickable(false);
            // 393216 is ViewGroup.FOCUS_BLOCK_DESCENDANTS. Together with the unfocusable,
            // unclickable settings, it keeps the up-next panel out of D-pad navigation.
            upNext.setDescendantFocusability(393216);
            int horizontalPadding = IptvUtils.dpToPx(activity, 10.0f);
            int verticalPadding = IptvUtils.dpToPx(activity, 8.0f);
            upNext.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            upNext.setBackground(IptvUtils.roundedBackground(background, IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 1.0f), LiveChannelScreen.CARD));
            TextView upNextTitle = IptvUtils.createTextView(activity, "UP NEXT", 11, textAccent, true);
            upNextTitle.setLetterSpacing(0.08f);
            upNextTitle.setFocusable(false);
            upNextTitle.setClickable(false);
            upNext.addView(upNextTitle, new LinearLayout.LayoutParams(-1, -2));
            (liveScreen.scheduleContainer = new LinearLayout(activity)).setOrientation(1);
            liveScreen.scheduleContainer.setFocusable(false);
            liveScreen.scheduleContainer.setClickable(false);
            LinearLayout.LayoutParams upNextListParams = new LinearLayout.LayoutParams(-1, -2);
            upNextListParams.topMargin = IptvUtils.dpToPx(activity, 4.0f);
            upNext.addView(liveScreen.scheduleContainer, upNextListParams);
            LinearLayout.LayoutParams upNextParams = new LinearLayout.LayoutParams(-1, -2);
            upNextParams.topMargin = IptvUtils.dpToPx(activity, 8.0f);
            detailPanel.addView(upNext, upNextParams);
            // Called only after scheduleContainer has been created and attached, so the schedule
            // rows have a place to go.
            liveScreen.renderSchedule();
            ChannelInfo selected = browser.currentChannel;
            (browser.infoView = IptvUtils.createButton(activity, selected != null && browser.favorites.contains(selected.key) ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES", false)).setEnabled(browser.currentChannel != null);
            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 42.0f));
            favoriteParams.topMargin = IptvUtils.dpToPx(activity, 8.0f);
            detailPanel.addView(browser.infoView, favoriteParams);
            browser.infoView.setOnClickListener(new ConnectClickListener(liveScreen, 7));
            ViewGroup channelList = liveScreen.recyclerView;
            View favoriteView = browser.infoView;
            categoryList.setOnKeyListener(new DpadKeyListener(liveScreen, channelList, 0));
            if (channelList == null) {
                channelList = categoryList;
            }
            if (favoriteView != null) {
                favoriteView.setOnKeyListener(new DpadKeyListener(categoryList, channelList, 1));
            }
            browser.playerView.post(new PlayerTaskRunnable(liveScreen, categoryList, 10));
            // The new root replaces the whole content view; the controller is shown only
            // afterwards, once the player view is attached.
            activity.setContentView(root);
            if (browser.currentChannel != null && session.player != null) {
                PlayerView attachedView = browser.playerView;
                if (attachedView != null) {
                    attachedView.showController();
                }
            }
            // With channels to show, focus is left to a task that runs after the list is laid out.
            // Otherwise focus goes to focusTarget, or to the empty message when there is no
            // target.
            if (liveScreen.recyclerView != null && !visible.isEmpty()) {
                liveScreen.recyclerView.post(new DeferredAction(liveScreen, 2));
            } else {
                View focusTarget = browser.focusTarget;
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                } else {
                    View emptyView = browser.emptyView;
                    if (emptyView != null) {
                        emptyView.requestFocus();
                    }
                }
            }
            // Schedules refreshTask 60,000 ms (one minute) after each live rebuild.
            // Any earlier one is removed first, so rebuilds never stack up more than one.
            liveScreen.mainHandler.removeCallbacks(liveScreen.refreshTask);
            liveScreen.mainHandler.postDelayed(liveScreen.refreshTask, 60000L);
            return;
        }
        // Movies have their own screen; pageIndex was already set to 3 above.
        if (mode == 2) {
            ((MovieBrowserScreen) this.secondary).render();
            return;
        }
        // In these sections the keep request is cleared only when it was set, which leaves the
        // flag false in both cases.
        boolean keepPlayer = state.keepPlayerOnRebuild;
        PlayerView previousView = state.playerView;
        PlayerHost playback = (PlayerHost) this.controller;
        if (keepPlayer) {
            state.keepPlayerOnRebuild = false;
        } else {
            playback.releasePlayer();
        }
        // items is stored on the state before filtering, and shown holds only the entries that
        // match filterKey.
        ArrayList items = state.items = this.buildList();
        ArrayList shown = AppState.filterChannels(state.filterKey, items);
        state.gridAdapter = null;
        state.listAdapter = null;
        state.focusTarget = null;
        state.noMatchView = null;
        state.searchField = null;
        state.emptyView = null;
        MainActivity activity = (MainActivity) this.owner;
        ViewGroup root = IptvUtils.createScreenLayout(activity);
        root.addView(IptvUtils.createHeader(activity, state, "YOUR ENTERTAINMENT"));
        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(0);
        LinearLayout.LayoutParams columnsParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        columnsParams.topMargin = IptvUtils.dpToPx(activity, 14.0f);
        root.addView(columns, columnsParams);
        LinearLayout listPanel = new LinearLayout(activity);
        listPanel.setOrientation(1);
        ViewGroup.MarginLayoutParams listParams = new LinearLayout.LayoutParams(0, -1, 0.78f);
        listParams.setMarginEnd(IptvUtils.dpToPx(activity, 20.0f));
        columns.addView(listPanel, listParams);
        LinearLayout listHeader = new LinearLayout(activity);
        listHeader.setGravity(16);
        listPanel.addView(listHeader, new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 54.0f)));
        int currentMode = state.catalogSection;
        // Section 5 is "Continue watching" and section 4 "Recently watched"; every other section
        // reaching this point is titled as favorites.
        String heading = currentMode == 5 ? "Continue watching" : (currentMode == 4 ? "Recently watched" : "Your favorites");
        int textPrimary = Palette.textPrimary;
        listHeader.addView(IptvUtils.createTextView(activity, heading, 23, textPrimary, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
        listHeader.addView(state.timeView = IptvUtils.createTextView(activity, this.formatCount(shown.size()), 12, Palette.accent, true));
        // With nothing to show, the list is replaced by a message chosen from the section. For
        // example, section 5 with no history shows the unfinished-titles hint and section 3 shows
        // the hint about adding favorites.
        if (shown.isEmpty()) {
            int emptyMode = state.catalogSection;
            String message;
            if (emptyMode == 2 && state.moviesLoading) {
                message = "Loading this category…";
            } else if (emptyMode == 2 && !state.moviesMessage.isEmpty()) {
                message = state.moviesMessage;
            } else {
                int messageMode = state.catalogSection;
                message = messageMode == 2 ? "No movies were returned for this account."
                        : messageMode == 3 ? "No favorites yet. Select a title and add it here."
                        : messageMode == 5 ? "Nothing watched yet. Unfinished and recent titles appear here."
                        : messageMode == 4 ? "Nothing watched yet." : "No channels were returned for this account.";
            }
            (state.emptyView = IptvUtils.createTextView(activity, message, 16, Palette.textSecondary, false)).setGravity(17);
            listPanel.addView(state.emptyView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        } else {
            ListView itemList = new ListView(activity);
            itemList.setDivider(null);
            itemList.setDividerHeight(IptvUtils.dpToPx(activity, 7.0f));
            itemList.setCacheColorHint(0);
            itemList.setSelector(android.R.color.transparent);
            itemList.setFocusable(true);
            // This adapter is backed by this instance and the filtered list; the live screen's
            // category adapter uses mode 1 instead.
            itemList.setAdapter(state.gridAdapter = new ItemListAdapter(this, activity, shown, 0));
            IptvUtils.styleListView(itemList);
            itemList.setOnKeyListener(new BlockRightKeyListener());
            itemList.setOnItemClickListener(new ItemClickHandler(this, 0));
            state.focusTarget = itemList;
            ViewGroup itemFrame = new FrameLayout(activity);
            itemFrame.addView(itemList, new FrameLayout.LayoutParams(-1, -1));
            (state.noMatchView = IptvUtils.createTextView(activity, "No matching channels found.", 16, Palette.textSecondary, false)).setGravity(17);
            // The no-match message starts hidden and is only overlaid on the list.
            state.noMatchView.setVisibility(8);
            itemFrame.addView(state.noMatchView, new FrameLayout.LayoutParams(-1, -1));
            listPanel.addView(itemFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        }
        LinearLayout detailPanel = new LinearLayout(activity);
        detailPanel.setOrientation(1);
        detailPanel.setPaddingRelative(IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 10.0f), IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 10.0f));
        detailPanel.setBackground(IptvUtils.roundedBackground(Palette.surface, IptvUtils.dpToPx(activity, 18.0f), 0, 0));
        // The list and detail columns split the width in the ratio 0.78 : 1.22, out of 2.0, so the
        // detail column takes 61 percent.
        columns.addView(detailPanel, new LinearLayout.LayoutParams(0, -1, 1.22f));
        LinearLayout detailHeader = new LinearLayout(activity);
        detailHeader.setGravity(16);
        detailPanel.addView(detailHeader, new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 42.0f)));
        ChannelInfo current = state.currentChannel;
        // Unlike the live layout, this title has no line limit or ellipsis.
        state.titleView = IptvUtils.createTextView(activity, current == null ? "Choose a title" : current.name, 20, textPrimary, true);
        ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        titleParams.setMarginStart(IptvUtils.dpToPx(activity, 5.0f));
        detailHeader.addView(state.titleView, titleParams);
        FrameLayout playerFrame = new FrameLayout(activity);
        // -16777216 is opaque black, used as the player frame's fill behind a 1 dp border.
        playerFrame.setBackground(IptvUtils.roundedBackground(-16777216, IptvUtils.dpToPx(activity, 12.0f), IptvUtils.dpToPx(activity, 1.0f), Color.rgb(39, 56, 68)));
        LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        playerParams.topMargin = IptvUtils.dpToPx(activity, 4.0f);
        detailPanel.addView(playerFrame, playerParams);
        PlayerView playerView = new PlayerView(activity);
        playerView.setUseController(true);
        playerView.setShowBuffering(1);
        playerView.setResizeMode(0);
        playback.configureController(playerView);
        state.playerView = playerView;
        LivePlaybackController session = playback.livePlayback;
        ExoPlayer player = session.player;
        // Hands a kept player over from the previous view instead of restarting it
        if (player != null) {
            if (keepPlayer && previousView != null) {
                if (previousView != playerView) {
                    playerView.setPlayer(player);
                    previousView.setPlayer(null);
                }
            } else {
                playerView.setPlayer(player);
            }
        }
        playerFrame.addView(state.playerView, new FrameLayout.LayoutParams(-1, -1));
        int textMuted = Palette.textSecondary;
        (state.placeholderView = IptvUtils.createTextView(activity, "Select a title to play", 17, textMuted, true)).setGravity(17);
        if (state.currentChannel != null && session.player != null) {
            state.placeholderView.setVisibility(8);
        }
        playerFrame.addView(state.placeholderView, new FrameLayout.LayoutParams(-1, -1));
        playback.addDebugOverlay(playerFrame);
        ChannelInfo selected = state.currentChannel;
        (state.infoView = IptvUtils.createButton(activity, selected != null && state.favorites.contains(selected.key) ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES", false))
                .setEnabled(state.currentChannel != null);
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 44.0f));
        favoriteParams.topMargin = IptvUtils.dpToPx(activity, 8.0f);
        detailPanel.addView(state.infoView, favoriteParams);
        state.infoView.setOnClickListener(new ConnectClickListener(this, 6));
        activity.setContentView(root);
        if (state.currentChannel != null && session.player != null) {
            PlayerView attachedView = state.playerView;
            if (attachedView != null) {
                attachedView.showController();
            }
        }
        View focusTarget = state.focusTarget;
        if (focusTarget != null) {
            // A list target is first moved to row 0, so focus lands on the first title.
            if (focusTarget instanceof AbsListView) {
                ((AbsListView) focusTarget).setSelection(0);
            }
            focusTarget.requestFocus();
        } else {
            View emptyView = state.emptyView;
            if (emptyView != null) {
                emptyView.requestFocus();
            }
        }
    }

    /**
     * Builds the count label, for example 12 in section 1 gives "12 CHANNELS", section 3 gives
     * "SAVED", and sections 4 and 5 give "TITLES". While movies load in section 2 it returns
     * "LOADING" whatever the count is. Locale.US keeps the digits in ASCII on every device locale.
     */
    public String formatCount(int count) {
        AppState state = (AppState) this.state;
        int mode = state.catalogSection;
        if (mode == 2 && state.moviesLoading) {
            return "LOADING";
        }
        return String.format(Locale.US, "%d %s", count, mode == 1 ? "CHANNELS" : (mode == 2 ? "MOVIES" : (mode == 3 ? "SAVED" : "TITLES")));
    }

    /**
     * Flips the channel's key in the favorites set, then saves a copy of the whole set. On the
     * favorites section the screen is rebuilt, because the list itself changes; elsewhere only the
     * button label is updated.
     */
    public void toggleFavorite(ChannelInfo channelInfo) {
        AppState state = (AppState) this.state;
        boolean wasFavorite = state.favorites.contains(channelInfo.key);
        HashSet favorites = state.favorites;
        String id = channelInfo.key;
        if (wasFavorite) {
            favorites.remove(id);
        } else {
            favorites.add(id);
        }
        MainActivity mainActivity = (MainActivity) this.owner;
        // Mode 0 is Context.MODE_PRIVATE. A new set is passed so the stored value is separate from
        // the live set, and apply writes to disk asynchronously.
        mainActivity.getSharedPreferences("nova_library", 0).edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        if (state.catalogSection == 3) {
            this.buildScreen();
        } else {
            TextView favoriteButton = state.infoView;
            if (favoriteButton != null) {
                favoriteButton.setText(favorites.contains(id) ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES");
            }
        }
    }

    /**
     * Turns watch history into a list of channels. An empty list is returned when there is no
     * history store. Each history key is used at most once and only vod entries are kept, and
     * entries that cannot be resolved to a playable address are skipped.
     */
    public ArrayList collectChannels(boolean continueWatching) {
        ArrayList list = new ArrayList<>();
        HistoryStore history = ((PlayerHost) this.controller).positionStore;
        if (history == null) {
            return list;
        }
        HashSet seen = new HashSet<>();
        ArrayList candidates = new ArrayList<>();
        ArrayList entries = history.entries;
        // Entries watched for 20,000 ms or more are queued ahead of the full history, and the seen
        // set keeps only the first copy of each key. For example, with history A (5 s) then B (90
        // s), continue watching yields B, A, while recent yields A, B.
        if (continueWatching) {
            // Entries watched for at least 20 seconds come first
            ArrayList started = new ArrayList<>();
            for (HistoryEntry entry : (ArrayList<HistoryEntry>) entries) {
                if (entry.vod && entry.position >= 20000L) {
                    started.add(entry);
                }
            }
            candidates.addAll(started);
        }
        candidates.addAll(new ArrayList(entries));
        for (HistoryEntry entry : (ArrayList<HistoryEntry>) candidates) {
            // The key is marked seen even when the entry is not vod, so a later entry with the
            // same key is skipped too.
            if (seen.add(entry.key) && entry.vod) {
                String url = entry.url;
                AccountScreen accountScreen = (AccountScreen) this.store;
                // An empty stored url means the address must be rebuilt from the saved service
                // named by entry.source.
                if (url.isEmpty()) {
                    SavedService account = accountScreen.findService(entry.source);
                    // A missing account, or one whose saved credentials could not be decrypted,
                    // means the address cannot be rebuilt, so the entry is skipped.
                    if (account == null || account.needsRelogin) {
                        continue;
                    }
                    String server = account.server;
                    // M3U playlists have no id-based address. The channel is taken as-is from the
                    // cached playlist, and the entry is skipped when no cache or no matching key
                    // exists.
                    if (account.isM3u) {
                        PlaylistCacheEntry playlist = IptvUtils.readCache((MainActivity) this.owner, server);
                        if (playlist == null) {
                            continue;
                        }
                        ChannelInfo match = null;
                        for (ChannelInfo item : (ArrayList<ChannelInfo>) playlist.channels) {
                            if (entry.key.equals(item.key)) {
                                match = item;
                                break;
                            }
                        }
                        if (match == null) {
                            continue;
                        }
                        list.add(match);
                        continue;
                    }
                    // 58 is the character ':', so the stream id is whatever follows the last
                    // colon. For example, the key "series:77" gives streamId "77", and a key with
                    // no colon is skipped.
                    int separator = entry.key.lastIndexOf(58);
                    if (separator < 0) {
                        continue;
                    }
                    String streamId = entry.key.substring(separator + 1);
                    // Rebuilds the stream address from the account's server and credentials
                    url = server + "/" + (!entry.key.startsWith("series:") && !entry.key.contains(":series:") ? "movie" : "series")
                            + "/" + Uri.encode(account.username) + "/" + Uri.encode(account.password) + "/" + streamId + "." + entry.extension;
                }
                // Looked up again because entries that already had a url skipped the first lookup.
                SavedService account = accountScreen.findService(entry.source);
                // && binds tighter than ||, so an entry is kept when its service is an M3U
                // account, or when its url has a /movie/ or /series/ segment.
                if (account != null && account.isM3u || url.contains("/movie/") || url.contains("/series/")) {
                    // Built from the history entry's own name, poster and category, not from the
                    // playlist data.
                    list.add(new ChannelInfo(entry.name, url, entry.key, entry.poster, entry.category));
                }
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // Only kind 5 is formatted, as text such as Request{method=GET, url=<url>,
        // headers=[Accept:text/plain]}; every other kind uses Object's default text.
        if (this.kind != 5) {
            return super.toString();
        }
        StringBuilder builder = new StringBuilder("Request{method=");
        builder.append((String) this.state);
        builder.append(", url=");
        builder.append((HttpUrl) this.owner);
        Headers headers = (Headers) this.store;
        if (headers.size() != 0) {
            builder.append(", headers=[");
            // Headers iterates as kotlin Pairs of name and value, and a comma goes before every
            // pair but the first.
            Iterator iterator = headers.iterator();
            int index = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    builder.append(']');
                    break;
                }
                Object next = iterator.next();
                int nextIndex = index + 1;
                // index goes negative only after it wraps past Integer.MAX_VALUE headers; the
                // check throws in that case.
                if (index < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                Pair header = (Pair) next;
                String name = (String) header.getFirst();
                String value = (String) header.getSecond();
                if (index > 0) {
                    builder.append(", ");
                }
                builder.append(name);
                builder.append(':');
                builder.append(value);
                index = nextIndex;
            }
        }
        // Tags are printed only when there are any, and the Map's own toString gives their format.
        Map tags = (Map) this.screen;
        if (!tags.isEmpty()) {
            builder.append(", tags=");
            builder.append(tags);
        }
        String result = builder.append('}').toString();
        // A StringBuilder's toString is never null, so this check always passes.
        Intrinsics.checkNotNullExpressionValue(result, "StringBuilder().apply(builderAction).toString()");
        return result;
    }

    /**
     * Only url and method are checked for null. headers, body and tags are stored as given, and
     * toString and buildRequest call methods on headers and tags, so those two must not be null.
     */
    public CatalogScreen(HttpUrl url, String method, Headers headers, RequestBody body, Map tags) {
        this.kind = 5;
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(method, "method");
        this.owner = url;
        this.state = method;
        this.store = headers;
        this.controller = body;
        this.screen = tags;
    }

    /**
     * Fills only owner and secondary; state, store, controller and screen stay null, so the
     * period, request and catalogue methods cannot be used on this kind.
     */
    public CatalogScreen(TaskRunner taskRunner) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(taskRunner, "taskRunner");
        this.owner = taskRunner;
        this.secondary = Http2Connection.Listener.REFUSE_INCOMING_STREAMS;
    }

}
