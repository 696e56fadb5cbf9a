/*
 * Builds the whole home screen in code: a header with a title or category picker and a search
 * button, a search box that can be hidden, a content frame, and a bottom bar of five tabs. showTab
 * builds that frame and records the selected tab. rebuildContent then clears the content frame and
 * fills it for that tab: a watch-history poster grid, a channel list with category chips, a movie
 * category grid, a favourites list, or a settings page. refreshContent recomputes only the
 * filtered channel list for the adapter that createListPage installs, so search and category
 * changes can update the list without rebuilding views. Movie lists come from shared state, a
 * per-login cache or background loads, and their pending and failed sets are cleared whenever the
 * server or user changes.
 */
package app.playback2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.activation.ItemAdapter;
import app.activation.TabClickListener;
import app.cache.MovieListCache;
import app.core.ActionTask;
import app.dispatch.SortComparator;
import app.playback.ProgressTask;

import tv.nova.player.MainActivity;
import tv.nova.player.R;

/**
 * Holds the views built by showTab and the selection state they are built from. headerFrame,
 * searchBox, tabBar and rootContainer stay null until showTab has run. refreshTitle and
 * rebuildContent check for that null, but addNavTab assumes tabBar already exists.
 */
public final class HomeScreen {
    public final MainActivity activity;
    public final AppState state;
    public final PlayerOverlay navigator;

    /**
     * Replaced on every showTab. refreshTitle fills it with the plain title, and the channels page
     * may swap that for a category picker.
     */
    public FrameLayout headerFrame;
    public EditText searchBox;
    public LinearLayout tabBar;
    public FrameLayout rootContainer;
    /**
     * Set by createListPage and set back to null at the start of each rebuildContent. It is
     * therefore non-null only while a channel or favourites list is on screen, and refreshContent
     * returns early otherwise.
     */
    public ItemAdapter adapter;
    /**
     * Tab numbers as passed to addNavTab are 1 History, 2 Channels, 3 Movies, 4 Favorites and 5
     * Settings. rebuildContent treats any number outside 1 to 4 as Settings.
     */
    public int selectedTab;
    /**
     * Selects the channel category; "All" or null means no category filter. rebuildContent
     * replaces it with the first available category when the current value is not offered.
     */
    public String selectedCategory;
    /**
     * refreshContent calls trim and isEmpty on it, and rebuildContent calls isEmpty, so it must
     * not be null. It starts empty and hideSearch empties it again.
     */
    public String searchQuery;
    /**
     * Key into moviesByCategory, movieCategoryIds and movieCache. It is cleared when the login
     * changes, and rebuildContent resets it to the first sorted key when it is no longer offered.
     */
    public String selectedMovieCategory;
    public boolean searchVisible;
    public boolean rebuildPending;
    /**
     * Movie lists for the current login, keyed by category key. It is checked after
     * moviesByCategory and is emptied together with the pending and failed sets in
     * resetCachesIfChanged.
     */
    public final MovieListCache movieCache;
    /**
     * Category keys with a background movie load in flight. Because add returns false for a key
     * already present, a second load for the same category is not started.
     */
    public final HashSet pendingLoads;
    /**
     * Category keys whose load is recorded as failed. Such a category gets no new load and shows a
     * retry message instead of a loading message.
     */
    public final HashSet failedLoads;
    /**
     * The "server|username" text of the login the movie caches belong to. A built key always
     * contains "|", so it never equals the initial empty value, and the first resetCachesIfChanged
     * call always clears.
     */
    public String cacheKey;
    /**
     * Posted on the main handler 60 seconds after each showTab. Any copy still pending is removed
     * first.
     */
    public final ProgressTask refreshTask;

    /**
     * Starts on the Channels tab (2) with empty search text and no category chosen.
     */
    public HomeScreen(MainActivity activity, AppState state, PlayerOverlay navigator) {
        this.activity = activity;
        this.state = state;
        this.navigator = navigator;
        this.selectedTab = 2;
        this.selectedCategory = "";
        this.searchQuery = "";
        this.selectedMovieCategory = "";
        this.movieCache = new MovieListCache(8, 0.75f, true, 1);
        this.pendingLoads = new HashSet();
        this.failedLoads = new HashSet();
        this.cacheKey = "";
        this.refreshTask = new ProgressTask(this, 7);
        // Reads the saved theme name from the private preferences, falling back to the default
        // name. It applies the theme before any view is built, since every builder here reads its
        // colours from ThemeUtils.
        ThemeUtils.applyTheme(activity.getSharedPreferences("nova_mobile", Context.MODE_PRIVATE).getString("mobile_theme", "Nova"));
    }

    /**
     * Adds one equal-width tab (width 0, weight 1) to tabBar, so tabBar must already exist. Only
     * the tab matching selectedTab gets the accent colour on its icon and label.
     */
    public final void addNavTab(int iconRes, int tab, String label) {
        LinearLayout tabView = new LinearLayout(this.activity);
        tabView.setOrientation(LinearLayout.VERTICAL);
        tabView.setGravity(Gravity.CENTER);
        tabView.setClickable(true);
        tabView.setContentDescription(label);
        // Only the tab whose number equals selectedTab is highlighted, which is why showTab
        // assigns selectedTab before it adds the tabs.
        boolean selected = this.selectedTab == tab;
        int color = selected ? ThemeUtils.accent : ThemeUtils.subtle;
        ImageView icon = new ImageView(this.activity);
        icon.setImageResource(iconRes);
        icon.setColorFilter(color);
        int iconSize = ThemeUtils.dp(this.activity, 24.0f);
        tabView.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView labelView = ThemeUtils.createTextView(this.activity, label, 11.0f, color, selected);
        labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        labelParams.topMargin = ThemeUtils.dp(this.activity, 3.0f);
        tabView.addView(labelView, labelParams);
        // The listener is given this tab's own number and this screen.
        tabView.setOnClickListener(new TabClickListener(tab, 1, this));
        this.tabBar.addView(tabView, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
    }

    /**
     * Full-width, 48dp-high params with an 8dp top margin, used for each single button on the
     * settings page. Each call returns a new instance, so each view gets its own params.
     */
    public final LinearLayout.LayoutParams createButtonParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, ThemeUtils.dp(this.activity, 48.0f));
        layoutParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
        return layoutParams;
    }

    /**
     * Settings cards are vertical, have 16dp padding on every side, and sit on a rounded 12dp
     * panel background with a stroke.
     */
    public final LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = ThemeUtils.dp(this.activity, 16.0f);
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 12.0f, ThemeUtils.stroke, this.activity));
        return card;
    }

    /**
     * Full width, content height, and 8dp below. Used between settings cards and under message
     * boxes.
     */
    public final LinearLayout.LayoutParams createSectionParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams.bottomMargin = ThemeUtils.dp(this.activity, 8.0f);
        return layoutParams;
    }

    /**
     * Builds the page used by both the Channels and Favorites tabs: a vertical list with a centred
     * empty-state text drawn over it at the same size.
     */
    public final FrameLayout createListPage() {
        FrameLayout page = new FrameLayout(this.activity);
        RecyclerView recyclerView = new RecyclerView(this.activity, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, RecyclerView.VERTICAL, false));
        // The list's own size does not change with its contents, since it fills the page. This
        // lets RecyclerView skip re-measuring when the data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setFadingEdgeLength(ThemeUtils.dp(this.activity, 24.0f));
        ItemAdapter itemAdapter = new ItemAdapter(this);
        // Stored on the screen so refreshContent can push new lists into it. The adapter and its
        // empty view must both be in place before refreshContent runs at the end of this method,
        // or that call would do nothing.
        this.adapter = itemAdapter;
        recyclerView.setAdapter(itemAdapter);
        page.addView(recyclerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Created with no text. refreshContent sets its text and shows it only when the filtered
        // list is empty.
        TextView emptyText = ThemeUtils.createTextView(this.activity, "", 14.0f, ThemeUtils.subtle, false);
        emptyText.setGravity(Gravity.CENTER);
        int padding = ThemeUtils.dp(this.activity, 32.0f);
        emptyText.setPadding(padding, 0, padding, 0);
        page.addView(emptyText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        this.adapter.emptyView = emptyText;
        refreshContent();
        return page;
    }

    /**
     * keys and labels are parallel lists. keys gives the count and the selected position, labels
     * give the chip widths, and selected is looked up among keys.
     */
    public final RecyclerView createChipRow(ArrayList keys, ArrayList labels, String selected, ChipRowTarget chipTarget) {
        int size = keys.size();
        int gap = ThemeUtils.dp(this.activity, 8.0f);
        int sidePadding = ThemeUtils.dp(this.activity, 16.0f);
        // Starts with both 16dp side paddings, then adds each chip's natural width plus the 8dp
        // gap (measured with no size limit). At density 2 with three chips of 200px:
        // 64 + 3 × 216 = 712px. That fits a 720px screen, so the row does not loop.
        int totalWidth = sidePadding * 2;
        Iterator labelIterator = labels.iterator();
        while (labelIterator.hasNext()) {
            // Measured as selected chips because both states use the same text size, bold style,
            // padding and minimum height. Only the colours differ, so the measured width is the
            // same either way.
            TextView chip = createChip((String) labelIterator.next(), true);
            chip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalWidth += chip.getMeasuredWidth() + gap;
        }
        // When the chips do not fit on screen the row scrolls endlessly in both directions.
        boolean looping = size > 1 && totalWidth > this.activity.getResources().getDisplayMetrics().widthPixels;
        // A horizontal list with no scrollbar and no overscroll glow, so the chip row slides
        // without edge effects.
        RecyclerView recyclerView = new RecyclerView(this.activity, null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A looping row has no side padding, because its chips repeat past both edges. A fixed row
        // gets 16dp on each side, and clipToPadding false below lets chips draw into that padding
        // while scrolling.
        recyclerView.setPadding(looping ? 0 : sidePadding, ThemeUtils.dp(this.activity, 4.0f), looping ? 0 : sidePadding, ThemeUtils.dp(this.activity, 8.0f));
        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(new CategoryRowAdapter(this, gap, size, keys, labels, selected, chipTarget, looping));
        // indexOf gives -1 when selected is not among the keys, and max turns that into the first
        // chip.
        int position = Math.max(0, keys.indexOf(selected));
        if (looping) {
            // Moves the start position by a whole multiple of size, so the position modulo size
            // still points at the selected chip. With 10 keys and index 3 selected the start is
            // 5003, and 5003 mod 10 = 3.
            position += size * 500;
        }
        // Scroll to the selected chip with the row's start padding as offset.
        linearLayoutManager.scrollToPositionWithOffset(position, sidePadding);
        return recyclerView;
    }

    /**
     * A selected chip has accent ink on an accent background with no stroke. Others have normal
     * text on the panel colour with a stroke. Both are at least 36dp high.
     */
    public final TextView createChip(String text, boolean selected) {
        TextView chip = ThemeUtils.createTextView(this.activity, text, 13.0f, selected ? ThemeUtils.accentInk : ThemeUtils.text, true);
        chip.setGravity(Gravity.CENTER);
        int padding = ThemeUtils.dp(this.activity, 14.0f);
        chip.setPadding(padding, 0, padding, 0);
        chip.setMinHeight(ThemeUtils.dp(this.activity, 36.0f));
        chip.setBackground(ThemeUtils.createRoundedBackground(selected ? ThemeUtils.accent : ThemeUtils.panel, 8.0f, selected ? 0 : ThemeUtils.stroke, this.activity));
        chip.setClickable(true);
        return chip;
    }

    /**
     * Closes the search and restores the unfiltered list. On pages without a channel list the
     * adapter is null, so the final refreshContent call does nothing there.
     */
    public final void hideSearch() {
        this.searchVisible = false;
        this.searchQuery = "";
        EditText editText = this.searchBox;
        if (editText != null) {
            // Runs only once showTab has created the box. Setting the text also notifies the box's
            // text watcher.
            editText.setText("");
            editText.setVisibility(View.GONE);
            // getSystemService may return null. Hiding the keyboard needs the box's window token.
            InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        refreshContent();
    }

    /**
     * The standard page column: 16dp on each side, 8dp above and 24dp below.
     */
    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(this.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int left = ThemeUtils.dp(this.activity, 16.0f);
        int top = ThemeUtils.dp(this.activity, 8.0f);
        int right = ThemeUtils.dp(this.activity, 16.0f);
        int bottom = ThemeUtils.dp(this.activity, 24.0f);
        column.setPadding(left, top, right, bottom);
        return column;
    }

    /**
     * A centred, muted message on a rounded panel with generous padding, used for empty, loading
     * and error states.
     */
    public final TextView createMessageBox(String message) {
        TextView messageBox = ThemeUtils.createTextView(this.activity, message, 14.0f, ThemeUtils.subtle, false);
        messageBox.setGravity(Gravity.CENTER);
        messageBox.setLineSpacing(0.0f, 1.3f);
        int sidePadding = ThemeUtils.dp(this.activity, 24.0f);
        messageBox.setPadding(sidePadding, ThemeUtils.dp(this.activity, 32.0f), sidePadding, ThemeUtils.dp(this.activity, 32.0f));
        messageBox.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 12.0f, ThemeUtils.stroke, this.activity));
        return messageBox;
    }

    /**
     * Compares the current login with the one the movie caches were filled for. When they differ
     * it drops cached lists, pending and failed loads, and the selected category, so one account's
     * movies never show under another. For example, server "a" and user "b" give "a|b"; a null
     * server turns into "null" through string concatenation.
     */
    public final void resetCachesIfChanged() {
        String key = this.state.server + "|" + this.state.username;
        if (key.equals(this.cacheKey)) {
            return;
        }
        this.cacheKey = key;
        this.movieCache.clear();
        this.pendingLoads.clear();
        this.failedLoads.clear();
        this.selectedMovieCategory = "";
    }

    public final LinearLayout.LayoutParams createTopMarginParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
        return layoutParams;
    }

    /**
     * Uses moviesByCategory keys when there are any, otherwise movieCategoryIds keys. Sorting a new
     * list leaves the map's key set untouched.
     */
    public final ArrayList sortedMovieKeys() {
        Set keySet;
        if (!this.state.moviesByCategory.isEmpty()) {
            keySet = this.state.moviesByCategory.keySet();
        } else {
            keySet = this.state.movieCategoryIds.keySet();
        }
        ArrayList keys = new ArrayList(keySet);
        ArrayList sorted = new ArrayList(keys);
        Collections.sort(sorted, new SortComparator(17));
        return sorted;
    }

    /**
     * Opens the external player's page in the store app. If no app handles the market link, it
     * opens the same page on the web store instead.
     */
    public final void openVlcInStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
        }
    }

    /**
     * Rebuilds the filtered list for the channel-list pages. Tab 4 keeps channels whose id is in
     * favorites. On other tabs, a non-blank search ignores the category and filters every unique
     * channel; otherwise the category chooses the list.
     */
    public final void refreshContent() {
        if (this.adapter == null) {
            return;
        }
        // One timestamp for the whole pass, so current-programme checks and filtering agree on the
        // time.
        long now = System.currentTimeMillis();
        // The full de-duplicated channel list. It is the source for every tab's candidates and is
        // also handed to the adapter as channels.
        ArrayList uniqueChannels = SportsHelper.uniqueChannels(this.state);
        List candidates;
        // The Favorites tab ignores the category and keeps only channels whose key is in
        // favorites. The search text still applies later, through filterChannels.
        if (this.selectedTab == 4) {
            candidates = new ArrayList();
            Iterator channelIterator = uniqueChannels.iterator();
            while (channelIterator.hasNext()) {
                Object channel = channelIterator.next();
                if (this.state.favorites.contains(((ChannelInfo) channel).key)) {
                    candidates.add(channel);
                }
            }
        } else if (this.searchQuery.trim().isEmpty()) {
            String category = this.selectedCategory;
            if (category == null || "All".equals(category)) {
                // null or "All" keeps every unique channel unchanged.
                candidates = uniqueChannels;
            } else if ("On now".equals(category)) {
                // Rank: 0 = event, 1 = regular, 2 = sports programme on a channel not named as sport.
                ArrayList rankedEntries = new ArrayList();
                HashSet seenKeys = new HashSet();
                // seenKeys keeps only the first channel per id, and channels with no current
                // programme are left out of "On now".
                for (int i = 0; i < uniqueChannels.size(); i++) {
                    ChannelInfo channelInfo = (ChannelInfo) uniqueChannels.get(i);
                    if (seenKeys.add(channelInfo.key)) {
                        Programme programme = SportsHelper.currentProgram(this.state.guide, channelInfo, now);
                        if (programme != null) {
                            String title = programme.title;
                            // A positive event score makes the entry rank 0, ahead of every other
                            // rank. For example, a score of 2 gives rank 0 whatever the channel is
                            // called.
                            int eventRank = TitleMatcher.matchScore(title, programme.description);
                            int rank;
                            if (eventRank > 0) {
                                rank = 0;
                            } else if ("Sports".equals(SportsHelper.categoryOf(title))) {
                                String group = channelInfo.group;
                                if (group == null) {
                                    group = "";
                                }
                                String channelText = group + " " + channelInfo.name;
                                // The text is lowercased with Locale.ROOT, so the check ignores
                                // case the same way on every device: "SPORTS HD" contains "sport"
                                // and gets rank 1, not 2.
                                if (!channelText.toLowerCase(Locale.ROOT).contains("sport") && "Sports".equals(SportsHelper.categoryOf(channelText))) {
                                    rank = 2;
                                } else {
                                    rank = 1;
                                }
                            } else {
                                rank = 1;
                            }
                            // Each entry holds the channel, rank, event score and original index,
                            // in that order, for the comparator. After sorting, only element 0
                            // (the channel) is kept.
                            rankedEntries.add(new Object[]{channelInfo, Integer.valueOf(rank), Integer.valueOf(eventRank), Integer.valueOf(i)});
                        }
                    }
                }
                Collections.sort(rankedEntries, new SortComparator(16));
                candidates = new ArrayList(rankedEntries.size());
                Iterator entryIterator = rankedEntries.iterator();
                while (entryIterator.hasNext()) {
                    candidates.add(((Object[]) entryIterator.next())[0]);
                }
            } else if (SportsEventFilter.CATEGORIES.contains(category)) {
                // Categories listed in SportsEventFilter.CATEGORIES are ranked by that helper,
                // using the favourites, guide and current time.
                candidates = SportsEventFilter.rankEvents(category, uniqueChannels, this.state.favorites, this.state.guide, now);
            } else {
                // Uses the prepared list for the category when there is one. Otherwise it scans
                // every unique channel for an exact, case-sensitive match on group.
                candidates = this.state.liveChannelsByCategory.get(category);
                if (candidates == null) {
                    candidates = new ArrayList();
                    Iterator groupIterator = uniqueChannels.iterator();
                    while (groupIterator.hasNext()) {
                        ChannelInfo channelInfo = (ChannelInfo) groupIterator.next();
                        if (category.equals(channelInfo.group)) {
                            candidates.add(channelInfo);
                        }
                    }
                }
            }
        } else {
            candidates = uniqueChannels;
        }
        ItemAdapter listAdapter = this.adapter;
        // channels always receives the full unique list, while filtered receives the candidates
        // narrowed by the search text and guide at this moment.
        listAdapter.channels = uniqueChannels;
        listAdapter.filtered = SportsHelper.filterChannels(candidates, this.searchQuery, this.state.guide, now);
        // The lists are replaced as a whole, so the adapter is told to rebind everything.
        this.adapter.notifyDataSetChanged();
        TextView emptyText = (TextView) this.adapter.emptyView;
        if (emptyText != null) {
            boolean empty = this.adapter.filtered.isEmpty();
            // The overlay text is shown only when nothing passes the filter.
            emptyText.setVisibility(!empty ? View.GONE : View.VISIBLE);
            // The favourites hint appears only on tab 4 with an empty query. A query of only
            // spaces is not empty here, so it gets the generic message.
            emptyText.setText(this.selectedTab == 4 && this.searchQuery.isEmpty() ? "No favorites yet. Tap ☆ on any channel to pin it here." : "Nothing matches. Try another category or search.");
        }
    }

    /**
     * Needs rootContainer from showTab and returns early without it. It clears the adapter first
     * so refreshContent stays inert unless the new page builds a list, and it restores the plain
     * title, which the channels page may then replace.
     */
    public final void rebuildContent() {
        FrameLayout container = this.rootContainer;
        if (container == null) {
            return;
        }
        container.removeAllViews();
        this.adapter = null;
        refreshTitle();
        // Position of the tab: 0 History, 1 Channels, 2 Movies, 3 Favorites, otherwise Settings.
        int index = this.selectedTab - 1;
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        // The settings page is a scrolling column with these cards in order:
                        // theme, license, app and player, followed by the version text.
                        ScrollView scrollView = new ScrollView(this.activity);
                        LinearLayout settingsColumn = createColumn();
                        scrollView.addView(settingsColumn);
                        LinearLayout themeCard = createCard();
                        themeCard.addView(createSectionHeader("THEME PACK"));
                        String currentTheme = this.activity.getSharedPreferences("nova_mobile", Context.MODE_PRIVATE).getString("mobile_theme", "Nova");
                        // Lays theme buttons out two per row. With five theme names the rows hold
                        // items 0 and 1, 2 and 3, then 4 alone, which fills its row because of
                        // weight 1.
                        for (int rowStart = 0; rowStart < ThemeUtils.THEME_NAMES.length; rowStart += 2) {
                            LinearLayout themeRow = new LinearLayout(this.activity);
                            themeRow.setOrientation(LinearLayout.HORIZONTAL);
                            int length = ThemeUtils.THEME_NAMES.length;
                            for (int i = rowStart; i < Math.min(rowStart + 2, length); i++) {
                                String themeName = ThemeUtils.THEME_NAMES[i];
                                boolean isCurrent = themeName.equals(currentTheme);
                                // The saved theme gets a check mark and the selected style. Each
                                // button's listener receives its theme name.
                                ActionButton themeButton = new ActionButton(this.activity, (isCurrent ? "✓ " : "").concat(themeName), isCurrent);
                                themeButton.setOnClickListener(new ItemClickListener(this, themeName, 6));
                                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ThemeUtils.dp(this.activity, 48.0f), 1.0f);
                                // Only the second button in a row gets a left gap, and only rows
                                // after the first get a top gap, so no margin appears at the
                                // card's edges.
                                if (i > rowStart) {
                                    buttonParams.leftMargin = ThemeUtils.dp(this.activity, 8.0f);
                                }
                                themeRow.addView(themeButton, buttonParams);
                            }
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                            if (rowStart > 0) {
                                rowParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
                            }
                            themeCard.addView(themeRow, rowParams);
                        }
                        settingsColumn.addView(themeCard, createSectionParams());
                        LinearLayout licenseCard = createCard();
                        licenseCard.addView(createSectionHeader("LICENSE"));
                        final String licenseStatus = LicenseInfo.describeLicenseStatus(this.activity);
                        // An empty status adds no badge. The badge type depends on whether the
                        // status text starts with "TRIAL".
                        if (!licenseStatus.isEmpty()) {
                            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                            badgeParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
                            View badge = ThemeUtils.createBadge(licenseStatus.startsWith("TRIAL") ? 4 : 5, this.activity, licenseStatus);
                            licenseCard.addView(badge, badgeParams);
                        }
                        LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        expiryParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
                        TextView expiryText = ThemeUtils.createTextView(this.activity, LicenseInfo.describeExpiry(this.activity), 14.0f, ThemeUtils.subtle, false);
                        licenseCard.addView(expiryText, expiryParams);
                        final String licenseCode = LicenseInfo.describeLicenseCode(this.activity);
                        // The code line is left out when the helper returns its fixed
                        // "unavailable" text.
                        if (!"License code unavailable".equals(licenseCode)) {
                            licenseCard.addView(ThemeUtils.createTextView(this.activity, licenseCode, 13.0f, ThemeUtils.subtle, false), createTopMarginParams());
                        }
                        String deviceId = LicenseInfo.getDeviceId(this.activity);
                        String shortDeviceId;
                        // Longer IDs keep only their last 8 characters behind an ellipsis. A
                        // 12-character ID shows "…" followed by characters 5 to 12, while 8
                        // characters or fewer are shown whole.
                        if (deviceId.length() > 8) {
                            shortDeviceId = "…" + deviceId.substring(deviceId.length() - 8);
                        } else {
                            shortDeviceId = deviceId;
                        }
                        licenseCard.addView(ThemeUtils.createTextView(this.activity, "Device ID  " + shortDeviceId, 12.0f, ThemeUtils.subtle, false), createTopMarginParams());
                        ActionButton licenseButton = new ActionButton(this.activity, "Enter license code", false);
                        licenseButton.setOnClickListener(new HomeActionClickListener(this, 5));
                        licenseCard.addView(licenseButton, createButtonParams());
                        settingsColumn.addView(licenseCard, createSectionParams());
                        LinearLayout appCard = createCard();
                        appCard.addView(createSectionHeader("APP"));
                        ActionButton settingsButton = new ActionButton(this.activity, "Services & playback settings", true);
                        settingsButton.setOnClickListener(new HomeActionClickListener(this, 6));
                        appCard.addView(settingsButton, createButtonParams());
                        ActionButton updateButton = new ActionButton(this.activity, "Check for update", false);
                        // Created empty and handed to the update button's listener, then placed
                        // directly under the button.
                        TextView updateStatus = ThemeUtils.createTextView(this.activity, "", 13.0f, ThemeUtils.subtle, false);
                        updateButton.setOnClickListener(new ItemClickListener(this, updateStatus, 7));
                        appCard.addView(updateButton, createButtonParams());
                        appCard.addView(updateStatus, createTopMarginParams());
                        ActionButton whatsNewButton = new ActionButton(this.activity, "What's new", false);
                        whatsNewButton.setOnClickListener(new HomeActionClickListener(this, 7));
                        appCard.addView(whatsNewButton, createButtonParams());
                        settingsColumn.addView(appCard, createSectionParams());
                        LinearLayout playerCard = createCard();
                        playerCard.addView(createSectionHeader("VIDEO PLAYER"));
                        // A saved choice of 1 marks the external player button as chosen. Any
                        // other value marks the built-in player.
                        final boolean isVlcInstalled = IptvUtils.isVlcInstalled(this.activity);
                        final boolean vlcChosen = IptvUtils.getPlayerChoice(this.activity) == 1;
                        LinearLayout playerRow = new LinearLayout(this.activity);
                        ActionButton builtInButton = new ActionButton(this.activity, (vlcChosen ? "" : "✓ ").concat("Built-in"), !vlcChosen);
                        ActionButton vlcButton = new ActionButton(this.activity, (vlcChosen ? "✓ " : "").concat("VLC"), vlcChosen);
                        builtInButton.setOnClickListener(new HomeActionClickListener(this, 0));
                        vlcButton.setOnClickListener(new HomeActionClickListener(this, 1));
                        LinearLayout.LayoutParams builtInParams = new LinearLayout.LayoutParams(0, ThemeUtils.dp(this.activity, 48.0f), 1.0f);
                        builtInParams.rightMargin = ThemeUtils.dp(this.activity, 8.0f);
                        playerRow.addView(builtInButton, builtInParams);
                        playerRow.addView(vlcButton, new LinearLayout.LayoutParams(0, ThemeUtils.dp(this.activity, 48.0f), 1.0f));
                        LinearLayout.LayoutParams playerRowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        playerRowParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
                        playerCard.addView(playerRow, playerRowParams);
                        // Three texts are possible, and the not-installed text wins even when the
                        // external player is the saved choice. Otherwise the text depends on
                        // whether the external player is chosen.
                        playerCard.addView(ThemeUtils.createTextView(this.activity, !isVlcInstalled ? "VLC is not installed. Tap VLC to get it from the Play Store." : vlcChosen ? "Channels and movies open in VLC. Movies resume where you stopped." : "VLC is installed. Choose it to play everything in VLC, or use \"Open in VLC\" on the player.", 13.0f, ThemeUtils.subtle, false), createTopMarginParams());
                        // The extra button that opens the store page is added only when the
                        // external player is missing.
                        if (!isVlcInstalled) {
                            ActionButton getVlcButton = new ActionButton(this.activity, "Get VLC", false);
                            getVlcButton.setOnClickListener(new HomeActionClickListener(this, 2));
                            playerCard.addView(getVlcButton, createButtonParams());
                        }
                        settingsColumn.addView(playerCard, createSectionParams());
                        // Stays empty if the package lookup throws, so the text then ends with
                        // "version ".
                        String version = "";
                        try {
                            version = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
                        } catch (Exception unused) {
                        }
                        TextView aboutText = ThemeUtils.createTextView(this.activity, "Nova TV for Android · version " + version + "\nA player for your own Xtream or M3U service.", 12.0f, ThemeUtils.subtle, false);
                        aboutText.setLineSpacing(0.0f, 1.3f);
                        settingsColumn.addView(aboutText, createSectionParams());
                        // Returning here skips the other tab branches once the settings page is in
                        // place.
                        this.rootContainer.addView(scrollView);
                        return;
                    }
                    // Favorites (index 3) reuses the list page. refreshContent narrows it to
                    // favourites because selectedTab is 4.
                    this.rootContainer.addView(createListPage());
                } else {
                    // Clears movie state from a previous login before any movie keys are read.
                    resetCachesIfChanged();
                    // Runs when there are no movie categories yet, moviesLoading is not set and
                    // no fetch has finished yet (movieCategoriesFetched). With a server set, it
                    // starts one background load and sets moviesLoading, which stops a second load
                    // on the next rebuild and makes the message read as loading. With no server,
                    // moviesMessage carries the explanation that is shown instead.
                    if (sortedMovieKeys().isEmpty() && !this.state.moviesLoading && !this.state.movieCategoriesFetched) {
                        String server = this.state.server;
                        if (server != null && !server.isEmpty()) {
                            this.state.moviesLoading = true;
                            this.state.ioExecutor.execute(new ActionTask(this, this.state.server, this.state.username, this.state.password, 5));
                        } else {
                            this.state.moviesMessage = "Movies come from an Xtream login. This service is a playlist link.";
                        }
                    }
                    // The keys are read again after the load decision above has been made.
                    ArrayList sortedMovieKeys = sortedMovieKeys();
                    LinearLayout content;
                    if (sortedMovieKeys.isEmpty()) {
                        // Message priority: a load in flight first, then the default text when
                        // moviesMessage is empty, then moviesMessage itself.
                        String message = this.state.moviesLoading ? "Loading movies…" : this.state.moviesMessage.isEmpty() ? "No movies were returned for this account." : this.state.moviesMessage;
                        content = createColumn();
                        content.addView(createMessageBox(message), createSectionParams());
                    } else {
                        // Keeps the chosen category if it is still offered; otherwise the first
                        // sorted key becomes the selection.
                        if (!sortedMovieKeys.contains(this.selectedMovieCategory)) {
                            this.selectedMovieCategory = (String) sortedMovieKeys.get(0);
                        }
                        final LinearLayout moviesPage = new LinearLayout(this.activity);
                        moviesPage.setOrientation(LinearLayout.VERTICAL);
                        ArrayList movieTitles = new ArrayList();
                        Iterator keyIterator = sortedMovieKeys.iterator();
                        while (keyIterator.hasNext()) {
                            // Chips show title-cased labels, while the raw keys stay in use for
                            // lookups and for the selection.
                            movieTitles.add(LabelMapper.toTitleCase((String) keyIterator.next()));
                        }
                        final ChipRowTarget chipTarget = new ChipRowTarget(this, 1);
                        moviesPage.addView(createChipRow(sortedMovieKeys, movieTitles, this.selectedMovieCategory, chipTarget));
                        final String movieKey = this.selectedMovieCategory;
                        // With the login unchanged since the first call at the top of this branch,
                        // this call does nothing.
                        resetCachesIfChanged();
                        // Lookup order is moviesByCategory, then movieCache, then a background
                        // load. A load starts only when the category has an id, has not failed
                        // before and is not already pending; HashSet.add returning false blocks a
                        // duplicate.
                        List movies = this.state.moviesByCategory.get(movieKey);
                        if (movies == null) {
                            movies = this.movieCache.get(movieKey);
                            if (movies == null) {
                                String categoryId = this.state.movieCategoryIds.get(movieKey);
                                // Example: a category with an id, not in failedLoads and not yet
                                // pending is added to pendingLoads and one load starts. The next
                                // rebuild finds it pending and starts none.
                                if (categoryId != null && !this.failedLoads.contains(movieKey) && this.pendingLoads.add(movieKey)) {
                                    this.state.ioExecutor.execute(new CacheLoadTask(this, categoryId, movieKey, this.state.server, this.state.username, this.state.password, this.cacheKey));
                                }
                            }
                        }
                        // A null list means not loaded, and an empty list means loaded with no
                        // items. The message depends on which case applies and on whether an
                        // earlier load failed.
                        if (movies == null || movies.isEmpty()) {
                            String message;
                            if (movies != null) {
                                message = "This category is empty.";
                            } else if (this.failedLoads.contains(this.selectedMovieCategory)) {
                                message = "Could not load " + this.selectedMovieCategory + ". Check the connection and tap the category to try again.";
                            } else {
                                message = "Loading " + this.selectedMovieCategory + "…";
                            }
                            LinearLayout messageColumn = createColumn();
                            messageColumn.addView(createMessageBox(message), createSectionParams());
                            moviesPage.addView(messageColumn);
                        } else {
                            // Movies are filtered by the search text only, with no guide and a
                            // time of 0.
                            List shownMovies = SportsHelper.filterChannels(movies, this.searchQuery, null, 0L);
                            RecyclerView movieGrid = new RecyclerView(this.activity, null);
                            // Five poster columns when the screen is at least 600dp wide,
                            // otherwise three. For example, a 411dp phone gets 3 and an 800dp
                            // tablet gets 5.
                            int spanCount = this.activity.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
                            movieGrid.setLayoutManager(new GridLayoutManager(this.activity, spanCount));
                            movieGrid.setPadding(ThemeUtils.dp(this.activity, 12.0f), 0, ThemeUtils.dp(this.activity, 12.0f), ThemeUtils.dp(this.activity, 16.0f));
                            movieGrid.setClipToPadding(false);
                            movieGrid.setAdapter(new PosterAdapter(this, shownMovies));
                            // Height 0 with weight 1 lets the grid take all the height left under
                            // the chip row.
                            moviesPage.addView(movieGrid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
                        }
                        content = moviesPage;
                    }
                    this.rootContainer.addView(content);
                }
            } else {
                // Channels page: a category chip row, a 1dp divider, then the channel list filling
                // the rest.
                LinearLayout channelsPage = new LinearLayout(this.activity);
                channelsPage.setOrientation(LinearLayout.VERTICAL);
                List groups;
                // Categories come from liveChannelsByCategory keys, or otherwise from the distinct non-empty
                // channel groups in first-seen order.
                if (!this.state.liveChannelsByCategory.isEmpty()) {
                    groups = new ArrayList(this.state.liveChannelsByCategory.keySet());
                } else {
                    Set groupSet = new LinkedHashSet();
                    Iterator channelIterator = this.state.channels.iterator();
                    while (channelIterator.hasNext()) {
                        ChannelInfo channelInfo = (ChannelInfo) channelIterator.next();
                        String group = channelInfo.group;
                        if (group != null && !group.isEmpty()) {
                            groupSet.add(channelInfo.group);
                        }
                    }
                    groups = new ArrayList(groupSet);
                }
                // The category list in source order with no repeats, which the chips, picker and
                // selection all share.
                ArrayList categories = new ArrayList();
                Iterator groupIterator = groups.iterator();
                while (groupIterator.hasNext()) {
                    String group = (String) groupIterator.next();
                    if (!categories.contains(group)) {
                        categories.add(group);
                    }
                }
                // "All" survives only with more than one category. Otherwise the selection falls
                // back to the first category, or to "All" when there are none. Example: categories
                // [News, Kids] keep "All"; [News] alone turns "All" into "News".
                boolean keepAll = "All".equals(this.selectedCategory) && categories.size() > 1;
                if (!categories.contains(this.selectedCategory) && !keepAll) {
                    this.selectedCategory = categories.isEmpty() ? "All" : (String) categories.get(0);
                }
                ArrayList categoryTitles = new ArrayList();
                Iterator categoryIterator = categories.iterator();
                while (categoryIterator.hasNext()) {
                    categoryTitles.add(SportsHelper.toCategoryTitle((String) categoryIterator.next()));
                }
                channelsPage.addView(createChipRow(categories, categoryTitles, this.selectedCategory, new ChipRowTarget(this, 0)));
                View divider = new View(this.activity);
                divider.setBackgroundColor(ThemeUtils.stroke);
                channelsPage.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, ThemeUtils.dp(this.activity, 1.0f)));
                // The header picker is added only when there is a real choice and showTab has
                // created headerFrame. It replaces the title that refreshTitle just put there.
                if (categories.size() > 1 && this.headerFrame != null) {
                    this.headerFrame.removeAllViews();
                    // "All" reads as "All channels". Other keys go through the same title mapping
                    // as the chips.
                    final String categoryTitle = "All".equals(this.selectedCategory) ? "All channels" : SportsHelper.toCategoryTitle(this.selectedCategory);
                    LinearLayout categoryPicker = new LinearLayout(this.activity);
                    categoryPicker.setGravity(Gravity.CENTER_VERTICAL);
                    categoryPicker.setPadding(ThemeUtils.dp(this.activity, 16.0f), 0, ThemeUtils.dp(this.activity, 14.0f), 0);
                    categoryPicker.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 8.0f, ThemeUtils.stroke, this.activity));
                    categoryPicker.setClickable(true);
                    TextView categoryLabel = ThemeUtils.createTextView(this.activity, categoryTitle, 14.0f, ThemeUtils.text, true);
                    categoryLabel.setSingleLine(true);
                    categoryLabel.setEllipsize(TextUtils.TruncateAt.END);
                    categoryPicker.addView(categoryLabel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1.0f));
                    TextView arrow = ThemeUtils.createTextView(this.activity, "▾", 14.0f, ThemeUtils.accent, true);
                    LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    arrowParams.leftMargin = ThemeUtils.dp(this.activity, 8.0f);
                    categoryPicker.addView(arrow, arrowParams);
                    categoryPicker.setContentDescription("Category " + categoryTitle + ". Choose a category");
                    // The picker's listener receives the whole category list.
                    categoryPicker.setOnClickListener(new ItemClickListener(this, categories, 5));
                    FrameLayout.LayoutParams pickerParams = new FrameLayout.LayoutParams(WRAP_CONTENT, ThemeUtils.dp(this.activity, 40.0f), Gravity.CENTER);
                    pickerParams.leftMargin = ThemeUtils.dp(this.activity, 4.0f);
                    pickerParams.rightMargin = ThemeUtils.dp(this.activity, 4.0f);
                    this.headerFrame.addView(categoryPicker, pickerParams);
                }
                // The list is created after selectedCategory has been normalised above, so the
                // refreshContent call inside createListPage filters with the final category.
                channelsPage.addView(createListPage(), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
                this.rootContainer.addView(channelsPage);
            }
        } else {
            LinearLayout historyColumn = createColumn();
            // History items come from the catalog screen's channel collection, filtered by the
            // search text only, with no guide.
            List history = SportsHelper.filterChannels(this.activity.catalogScreen.collectChannels(true), this.searchQuery, null, 0L);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            headerParams.setMargins(ThemeUtils.dp(this.activity, 16.0f), ThemeUtils.dp(this.activity, 16.0f), ThemeUtils.dp(this.activity, 16.0f), ThemeUtils.dp(this.activity, 8.0f));
            // The count in the header is the number of items after search filtering, not the full
            // history size.
            historyColumn.addView(createSectionHeader("WATCH HISTORY (" + history.size() + ")"), headerParams);
            if (history.isEmpty()) {
                LinearLayout messageColumn = createColumn();
                // With no search text the box explains what history is for; with a search it says
                // nothing matched.
                messageColumn.addView(createMessageBox(this.searchQuery.isEmpty() ? "Movies you watch appear here, so you can carry on where you stopped." : "Nothing in your history matches."), createSectionParams());
                historyColumn.addView(messageColumn);
            } else {
                RecyclerView historyGrid = new RecyclerView(this.activity, null);
                // The same 600dp rule as the movie grid: 5 columns on wide screens, 3 otherwise.
                int spanCount = this.activity.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
                historyGrid.setLayoutManager(new GridLayoutManager(this.activity, spanCount));
                historyGrid.setPadding(ThemeUtils.dp(this.activity, 12.0f), 0, ThemeUtils.dp(this.activity, 12.0f), ThemeUtils.dp(this.activity, 16.0f));
                historyGrid.setClipToPadding(false);
                historyGrid.setAdapter(new PosterAdapter(this, history));
                historyColumn.addView(historyGrid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
            }
            this.rootContainer.addView(historyColumn);
        }
    }

    /**
     * Small, bold, muted and letter-spaced text used as each card's and page's section heading.
     */
    public final TextView createSectionHeader(String title) {
        TextView header = ThemeUtils.createTextView(this.activity, title, 12.0f, ThemeUtils.subtle, true);
        header.setLetterSpacing(0.08f);
        return header;
    }

    /**
     * Rebuilds the entire screen for the given tab. selectedTab is set first because the tab
     * highlights and rebuildContent both read it.
     */
    public final void showTab(int tab) {
        this.selectedTab = tab;
        this.rebuildPending = true;
        this.state.catalogSection = 1;
        // Drops the state's references to the info, title and placeholder views before the content
        // is replaced.
        this.state.infoView = null;
        this.state.titleView = null;
        this.state.placeholderView = null;
        LinearLayout root = new LinearLayout(this.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ThemeUtils.ink);
        LinearLayout header = new LinearLayout(this.activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int sidePadding = ThemeUtils.dp(this.activity, 16.0f);
        header.setPadding(sidePadding, 0, sidePadding, 0);
        // Created before refreshTitle so the title has somewhere to go. Weight 1 lets it take the
        // header width left of the search button.
        this.headerFrame = new FrameLayout(this.activity);
        header.addView(this.headerFrame, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
        refreshTitle();
        ImageView searchButton = new ImageView(this.activity);
        searchButton.setImageResource(R.drawable.ic_search);
        searchButton.setColorFilter(ThemeUtils.text);
        searchButton.setScaleType(ImageView.ScaleType.CENTER);
        searchButton.setClickable(true);
        searchButton.setContentDescription("Search");
        searchButton.setOnClickListener(new HomeActionClickListener(this, 3));
        int buttonSize = ThemeUtils.dp(this.activity, 48.0f);
        header.addView(searchButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        final String licenseStatus = LicenseInfo.describeLicenseStatus(this.activity);
        // The license badge is shown only on tabs other than Channels (2) and Movies (3), and only
        // when there is status text. Tapping it is handled by the screen's action listener.
        if (this.selectedTab != 2 && this.selectedTab != 3 && !licenseStatus.isEmpty()) {
            View badge = ThemeUtils.createBadge(licenseStatus.startsWith("TRIAL") ? 4 : 5, this.activity, licenseStatus);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            badgeParams.leftMargin = ThemeUtils.dp(this.activity, 4.0f);
            badge.setOnClickListener(new HomeActionClickListener(this, 4));
            header.addView(badge, badgeParams);
        }
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, ThemeUtils.dp(this.activity, 56.0f)));
        EditText searchField = new EditText(this.activity);
        searchField.setHint("Search channels or what's on");
        searchField.setHintTextColor(ThemeUtils.subtle);
        searchField.setTextColor(ThemeUtils.text);
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 10.0f, ThemeUtils.stroke, this.activity));
        searchField.setPadding(ThemeUtils.dp(this.activity, 16.0f), 0, ThemeUtils.dp(this.activity, 16.0f), 0);
        // The text is restored before the watcher is attached at the next steps, so restoring it
        // does not fire that watcher.
        searchField.setText(this.searchQuery);
        // The box keeps its previous text and visibility across tab switches.
        searchField.setVisibility(this.searchVisible ? View.VISIBLE : View.GONE);
        searchField.addTextChangedListener(new FieldWatcher(this, 2));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(MATCH_PARENT, ThemeUtils.dp(this.activity, 48.0f));
        searchParams.setMargins(ThemeUtils.dp(this.activity, 16.0f), 0, ThemeUtils.dp(this.activity, 16.0f), ThemeUtils.dp(this.activity, 8.0f));
        // Replaced with a new field on every showTab, so hideSearch always acts on the box
        // currently on screen.
        this.searchBox = searchField;
        root.addView(searchField, searchParams);
        // Must exist before rebuildContent runs at the end of this method, or that call returns
        // without drawing anything.
        this.rootContainer = new FrameLayout(this.activity);
        root.addView(this.rootContainer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
        LinearLayout tabRow = new LinearLayout(this.activity);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setBackgroundColor(ThemeUtils.panel);
        this.tabBar = tabRow;
        View divider = new View(this.activity);
        divider.setBackgroundColor(ThemeUtils.stroke);
        root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, ThemeUtils.dp(this.activity, 1.0f)));
        root.addView(tabRow, new LinearLayout.LayoutParams(MATCH_PARENT, ThemeUtils.dp(this.activity, 56.0f)));
        // The bar shows Channels, Movies, Favorites, History and Settings in that order, even
        // though their tab numbers run 2, 3, 4, 1, 5.
        addNavTab(R.drawable.ic_nav_channels, 2, "Channels");
        addNavTab(R.drawable.ic_nav_movies, 3, "Movies");
        addNavTab(R.drawable.ic_nav_favorites, 4, "Favorites");
        addNavTab(R.drawable.ic_nav_history, 1, "History");
        addNavTab(R.drawable.ic_nav_settings, 5, "Settings");
        this.activity.setContentView(root);
        rebuildContent();
        // Removing first keeps at most one pending refresh from this screen. Repeated showTab
        // calls move it to 60,000 ms (one minute) after the latest call.
        this.state.mainHandler.removeCallbacks(this.refreshTask);
        this.state.mainHandler.postDelayed(this.refreshTask, 60000L);
    }

    /**
     * Puts the plain title back. Does nothing until showTab has created headerFrame.
     */
    public final void refreshTitle() {
        ViewGroup header = this.headerFrame;
        if (header == null) {
            return;
        }
        // Clears any category picker before adding the title.
        header.removeAllViews();
        TextView title = ThemeUtils.createTextView(this.activity, "Nova TV", 20.0f, ThemeUtils.text, true);
        this.headerFrame.addView(title, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }
}
