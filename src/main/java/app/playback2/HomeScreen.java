package app.playback2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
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

/**
 * Builds and refreshes the home screen: a header with search, a content area chosen by
 * selectedTab, and a bottom tab bar. Tab values used here are 1 History, 2 Channels, 3 Movies, 4
 * Favorites and 5 Settings.
 */
public final class HomeScreen {
    public final MainActivity activity;
    public final ChannelBrowser state;
    public final PlayerOverlay navigator;

    public FrameLayout headerFrame;
    public EditText searchBox;
    public LinearLayout tabBar;
    public FrameLayout rootContainer;
    public ItemAdapter adapter;
    public int selectedTab;
    public String selectedCategory;
    public String searchQuery;
    public String selectedMovie;
    public boolean searchVisible;
    public boolean rebuildPending;
    public final MovieListCache movieCache;
    public final HashSet pendingLoads;
    public final HashSet failedLoads;
    public String cacheKey;
    public final ProgressTask refreshTask;

    public HomeScreen(MainActivity activity, ChannelBrowser state, PlayerOverlay navigator) {
        this.activity = activity;
        this.state = state;
        this.navigator = navigator;
        // Starts on tab 2, which is the Channels tab in the bar that showTab builds.
        this.selectedTab = 2;
        this.selectedCategory = "";
        this.searchQuery = "";
        this.selectedMovie = "";
        this.movieCache = new MovieListCache(8, 0.75f, true, 1);
        this.pendingLoads = new HashSet();
        this.failedLoads = new HashSet();
        // An empty cacheKey never equals a built key, because a built key always contains "|". So
        // the first resetCachesIfChanged call always clears the movie caches.
        this.cacheKey = "";
        this.refreshTask = new ProgressTask(this, 7);
        // The theme is applied before any view is built, because every builder below reads
        // ThemeUtils colours.
        ThemeUtils.applyTheme(activity.getSharedPreferences("nova_mobile", 0).getString("mobile_theme", "Nova"));
    }

    /**
     * Adds one equal-width tab (width 0, weight 1) to tabBar, so tabBar must already exist. Only
     * the tab matching selectedTab gets the accent colour on its icon and label. Orientation 1 is
     * vertical and gravity 17 centres.
     */
    public final void addNavTab(int iconRes, int tab, String label) {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        linearLayout.setClickable(true);
        linearLayout.setContentDescription(label);
        boolean selected = this.selectedTab == tab;
        int color = selected ? ThemeUtils.accent : ThemeUtils.subtle;
        ImageView imageView = new ImageView(this.activity);
        imageView.setImageResource(iconRes);
        imageView.setColorFilter(color);
        int dp = ThemeUtils.dp(this.activity, 24.0f);
        linearLayout.addView(imageView, new LinearLayout.LayoutParams(dp, dp));
        TextView createTextView = ThemeUtils.createTextView(this.activity, label, 11.0f, color, selected);
        createTextView.setGravity(17);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = ThemeUtils.dp(this.activity, 3.0f);
        linearLayout.addView(createTextView, layoutParams);
        linearLayout.setOnClickListener(new TabClickListener(tab, 1, this));
        this.tabBar.addView(linearLayout, new LinearLayout.LayoutParams(0, -1, 1.0f));
    }

    public final LinearLayout.LayoutParams createButtonParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, ThemeUtils.dp(this.activity, 48.0f));
        layoutParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
        return layoutParams;
    }

    public final LinearLayout createCard() {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int dp = ThemeUtils.dp(this.activity, 16.0f);
        linearLayout.setPadding(dp, dp, dp, dp);
        linearLayout.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 12.0f, ThemeUtils.stroke, this.activity));
        return linearLayout;
    }

    public final LinearLayout.LayoutParams createSectionParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = ThemeUtils.dp(this.activity, 8.0f);
        return layoutParams;
    }

    /**
     * Sets adapter as the live adapter before calling refreshContent, which does nothing while
     * adapter is null. The empty-state text sits over the list in the same frame and is shown only
     * when the filtered list is empty.
     */
    public final FrameLayout createListPage() {
        FrameLayout frameLayout = new FrameLayout(this.activity);
        RecyclerView recyclerView = new RecyclerView(this.activity, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setFadingEdgeLength(ThemeUtils.dp(this.activity, 24.0f));
        ItemAdapter itemAdapter = new ItemAdapter(this);
        this.adapter = itemAdapter;
        recyclerView.setAdapter(itemAdapter);
        frameLayout.addView(recyclerView, new FrameLayout.LayoutParams(-1, -1));
        TextView createTextView = ThemeUtils.createTextView(this.activity, "", 14.0f, ThemeUtils.subtle, false);
        createTextView.setGravity(17);
        int dp = ThemeUtils.dp(this.activity, 32.0f);
        createTextView.setPadding(dp, 0, dp, 0);
        frameLayout.addView(createTextView, new FrameLayout.LayoutParams(-1, -1));
        this.adapter.emptyView = createTextView;
        refreshContent();
        return frameLayout;
    }

    /**
     * Builds a horizontal chip row for keys, labelled by the entry of labels at the same index,
     * and scrolls it to selected. If selected is not among keys, it falls back to the first chip.
     */
    public final RecyclerView createChipRow(ArrayList keys, ArrayList labels, String selected, TrackRef trackRef) {
        int size = keys.size();
        MainActivity mainActivity = this.activity;
        int dp = ThemeUtils.dp(mainActivity, 8.0f);
        int dp2 = ThemeUtils.dp(mainActivity, 16.0f);
        // Starts with both 16dp side paddings, then adds each chip's natural width plus the 8dp
        // gap (measure with 0, 0 means unspecified size). At density 2 with three chips of 200px:
        // 64 + 3 × 216 = 712px. That fits a 720px screen, so the row does not loop.
        int totalWidth = dp2 * 2;
        Iterator it = labels.iterator();
        while (it.hasNext()) {
            // Every chip is measured in its selected style.
            TextView createChip = createChip((String) it.next(), true);
            createChip.measure(0, 0);
            totalWidth += createChip.getMeasuredWidth() + dp;
        }
        // When the chips do not fit on screen the row scrolls endlessly in both directions.
        boolean looping = size > 1 && totalWidth > mainActivity.getResources().getDisplayMetrics().widthPixels;
        RecyclerView recyclerView = new RecyclerView(mainActivity, null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setOverScrollMode(2);
        // A looping row drops its side padding. A fixed row keeps 16dp at each end, and with
        // clipToPadding off the chips still draw inside that padding while scrolling.
        recyclerView.setPadding(looping ? 0 : dp2, ThemeUtils.dp(mainActivity, 4.0f), looping ? 0 : dp2, ThemeUtils.dp(mainActivity, 8.0f));
        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(new CategoryRowAdapter(this, dp, size, keys, labels, selected, trackRef, looping));
        int max = Math.max(0, keys.indexOf(selected));
        if (looping) {
            // Moves the start 500 full rounds into the row. This is a multiple of size, so the
            // position modulo size is still the selected index, and it leaves room to scroll
            // backwards. With 6 chips and the third selected: 2 + 3000 = 3002.
            max += size * 500;
        }
        // Scroll to the selected chip with the row's start padding as offset.
        linearLayoutManager.scrollToPositionWithOffset(max, dp2);
        return recyclerView;
    }

    public final TextView createChip(String text, boolean selected) {
        TextView createTextView = ThemeUtils.createTextView(this.activity, text, 13.0f, selected ? ThemeUtils.accentInk : ThemeUtils.text, true);
        createTextView.setGravity(17);
        int dp = ThemeUtils.dp(this.activity, 14.0f);
        createTextView.setPadding(dp, 0, dp, 0);
        createTextView.setMinHeight(ThemeUtils.dp(this.activity, 36.0f));
        createTextView.setBackground(ThemeUtils.createRoundedBackground(selected ? ThemeUtils.accent : ThemeUtils.panel, 8.0f, selected ? 0 : ThemeUtils.stroke, this.activity));
        createTextView.setClickable(true);
        return createTextView;
    }

    /**
     * Clears searchQuery and the box before refreshContent, so the list shows unfiltered again.
     * The keyboard is hidden through the box's window token.
     */
    public final void hideSearch() {
        this.searchVisible = false;
        this.searchQuery = "";
        EditText editText = this.searchBox;
        if (editText != null) {
            editText.setText("");
            editText.setVisibility(8);
            InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        refreshContent();
    }

    public final LinearLayout createColumn() {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int dp = ThemeUtils.dp(this.activity, 16.0f);
        int dp2 = ThemeUtils.dp(this.activity, 8.0f);
        int dp3 = ThemeUtils.dp(this.activity, 16.0f);
        int dp4 = ThemeUtils.dp(this.activity, 24.0f);
        linearLayout.setPadding(dp, dp2, dp3, dp4);
        return linearLayout;
    }

    public final TextView createMessageBox(String message) {
        TextView createTextView = ThemeUtils.createTextView(this.activity, message, 14.0f, ThemeUtils.subtle, false);
        createTextView.setGravity(17);
        createTextView.setLineSpacing(0.0f, 1.3f);
        int dp = ThemeUtils.dp(this.activity, 24.0f);
        createTextView.setPadding(dp, ThemeUtils.dp(this.activity, 32.0f), dp, ThemeUtils.dp(this.activity, 32.0f));
        createTextView.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 12.0f, ThemeUtils.stroke, this.activity));
        return createTextView;
    }

    /**
     * Keys the movie caches to the current title and subtitle. When these change, the loaded
     * lists, the pending and failed markers and the selected movie category are all dropped, so
     * nothing from the previous pair is shown or skipped.
     */
    public final void resetCachesIfChanged() {
        ChannelBrowser channelBrowser = this.state;
        String key = channelBrowser.currentTitle + "|" + channelBrowser.currentSubtitle;
        if (key.equals(this.cacheKey)) {
            return;
        }
        this.cacheKey = key;
        this.movieCache.clear();
        this.pendingLoads.clear();
        this.failedLoads.clear();
        this.selectedMovie = "";
    }

    public final LinearLayout.LayoutParams createTopMarginParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = ThemeUtils.dp(this.activity, 8.0f);
        return layoutParams;
    }

    /**
     * Uses epgCache keys when there are any, otherwise groupCache keys. Sorting a new list leaves
     * the map's key set untouched.
     */
    public final ArrayList sortedMovieKeys() {
        Set keySet;
        ChannelBrowser channelBrowser = this.state;
        if (!channelBrowser.epgCache.isEmpty()) {
            keySet = channelBrowser.epgCache.keySet();
        } else {
            keySet = channelBrowser.groupCache.keySet();
        }
        ArrayList keys = new ArrayList(keySet);
        ArrayList sorted = new ArrayList(keys);
        Collections.sort(sorted, new SortComparator(17));
        return sorted;
    }

    /**
     * Tries the store app's market: link first and falls back to the web store page when no
     * activity handles it.
     */
    public final void openVlcInStore() {
        MainActivity mainActivity = this.activity;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=org.videolan.vlc"));
        try {
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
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
        long currentTimeMillis = System.currentTimeMillis();
        ChannelBrowser channelBrowser = this.state;
        ArrayList uniqueChannels = SportsHelper.uniqueChannels(channelBrowser);
        List emptyList;
        if (this.selectedTab == 4) {
            emptyList = new ArrayList();
            Iterator it = uniqueChannels.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (channelBrowser.favorites.contains(((ChannelInfo) next).key)) {
                    emptyList.add(next);
                }
            }
        } else if (this.searchQuery.trim().isEmpty()) {
            String category = this.selectedCategory;
            if (category == null || "All".equals(category)) {
                emptyList = uniqueChannels;
            } else if ("On now".equals(category)) {
                // Rank: 0 = event, 1 = regular, 2 = sports programme on a channel not named as sport.
                ArrayList arrayList = new ArrayList();
                HashSet hashSet = new HashSet();
                // hashSet keeps only the first channel per id, and channels with no current
                // programme are left out of "On now".
                for (int i = 0; i < uniqueChannels.size(); i++) {
                    ChannelInfo channelInfo = (ChannelInfo) uniqueChannels.get(i);
                    if (hashSet.add(channelInfo.key)) {
                        Programme programme = SportsHelper.currentProgram(channelBrowser.guide, channelInfo, currentTimeMillis);
                        if (programme != null) {
                            String title = programme.title;
                            int eventRank = TitleMatcher.matchScore(title, programme.description);
                            int rank;
                            if (eventRank > 0) {
                                rank = 0;
                            } else if ("Sports".equals(SportsHelper.categoryOf(title))) {
                                String group = channelInfo.group;
                                // A null group is replaced so the concatenation does not produce
                                // the text "null".
                                if (group == null) {
                                    group = "";
                                }
                                String channelText = group + " " + channelInfo.name;
                                if (!channelText.toLowerCase(Locale.ROOT).contains("sport") && "Sports".equals(SportsHelper.categoryOf(channelText))) {
                                    rank = 2;
                                } else {
                                    rank = 1;
                                }
                            } else {
                                rank = 1;
                            }
                            // Each entry carries the channel, its rank, the raw event rank and its
                            // original position, for SortComparator(16) to order.
                            arrayList.add(new Object[]{channelInfo, Integer.valueOf(rank), Integer.valueOf(eventRank), Integer.valueOf(i)});
                        }
                    }
                }
                Collections.sort(arrayList, new SortComparator(16));
                emptyList = new ArrayList(arrayList.size());
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    emptyList.add((ChannelInfo) ((Object[]) it2.next())[0]);
                }
            } else if (SportsEventFilter.CATEGORIES.contains(category)) {
                emptyList = SportsEventFilter.rankEvents(category, uniqueChannels, channelBrowser.favorites, channelBrowser.guide, currentTimeMillis);
            } else {
                // A prebuilt list for the category is used as it is. Only when there is none are
                // channels matched by exact group name.
                emptyList = (List) channelBrowser.labelCache.get(category);
                if (emptyList == null) {
                    emptyList = new ArrayList();
                    Iterator it3 = uniqueChannels.iterator();
                    while (it3.hasNext()) {
                        ChannelInfo channelInfo = (ChannelInfo) it3.next();
                        if (category.equals(channelInfo.group)) {
                            emptyList.add(channelInfo);
                        }
                    }
                }
            }
        } else {
            emptyList = uniqueChannels;
        }
        ItemAdapter itemAdapter = this.adapter;
        // channels holds the whole unique list, while filtered holds what is shown.
        itemAdapter.channels = uniqueChannels;
        itemAdapter.filtered = SportsHelper.filterChannels(emptyList, this.searchQuery, channelBrowser.guide, currentTimeMillis);
        this.adapter.notifyDataSetChanged();
        TextView textView = (TextView) this.adapter.emptyView;
        if (textView != null) {
            boolean empty = ((List) this.adapter.filtered).isEmpty();
            ((TextView) this.adapter.emptyView).setVisibility(!empty ? 8 : 0);
            ((TextView) this.adapter.emptyView).setText(this.selectedTab == 4 && this.searchQuery.isEmpty() ? "No favorites yet. Tap ☆ on any channel to pin it here." : "Nothing matches. Try another category or search.");
        }
    }

    /**
     * Tears down and rebuilds the content area for selectedTab, and needs rootContainer from
     * showTab. adapter is cleared so refreshContent leaves the removed list alone until
     * createListPage sets a new one. refreshTitle puts back the plain title in case the Channels
     * tab had put its category picker there.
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
        MainActivity mainActivity = this.activity;
        if (index != 0) {
            ChannelBrowser channelBrowser = this.state;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        ScrollView scrollView = new ScrollView(mainActivity);
                        LinearLayout createColumn3 = createColumn();
                        scrollView.addView(createColumn3);
                        LinearLayout createCard = createCard();
                        createCard.addView(createSectionHeader("THEME PACK"));
                        String currentTheme = mainActivity.getSharedPreferences("nova_mobile", 0).getString("mobile_theme", "Nova");
                        // Theme buttons go two per row, and Math.min lets an odd count end with a
                        // single button. Only the second button in a row gets a left margin, and
                        // only rows after the first get a top margin.
                        for (int i2 = 0; i2 < ThemeUtils.THEME_NAMES.length; i2 += 2) {
                            LinearLayout linearLayout3 = new LinearLayout(mainActivity);
                            linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
                            int length = ThemeUtils.THEME_NAMES.length;
                            for (int i3 = i2; i3 < Math.min(i2 + 2, length); i3++) {
                                String themeName = ThemeUtils.THEME_NAMES[i3];
                                boolean isCurrent = themeName.equals(currentTheme);
                                ActionButton buttonView = new ActionButton(mainActivity, (isCurrent ? "✓ " : "").concat(themeName), isCurrent);
                                buttonView.setOnClickListener(new ItemClickListener(this, themeName, 6));
                                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, ThemeUtils.dp(mainActivity, 48.0f), 1.0f);
                                if (i3 > i2) {
                                    layoutParams3.leftMargin = ThemeUtils.dp(mainActivity, 8.0f);
                                }
                                linearLayout3.addView(buttonView, layoutParams3);
                            }
                            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                            if (i2 > 0) {
                                layoutParams4.topMargin = ThemeUtils.dp(mainActivity, 8.0f);
                            }
                            createCard.addView(linearLayout3, layoutParams4);
                        }
                        createColumn3.addView(createCard, createSectionParams());
                        LinearLayout createCard2 = createCard();
                        createCard2.addView(createSectionHeader("LICENSE"));
                        final String describeLicenseStatus = LicenseInfo.describeLicenseStatus(mainActivity);
                        if (!describeLicenseStatus.isEmpty()) {
                            LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-2, -2);
                            layoutParams5.topMargin = ThemeUtils.dp(mainActivity, 8.0f);
                            View createBadge = ThemeUtils.createBadge(describeLicenseStatus.startsWith("TRIAL") ? 4 : 5, mainActivity, describeLicenseStatus);
                            createCard2.addView(createBadge, layoutParams5);
                        }
                        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
                        layoutParams6.topMargin = ThemeUtils.dp(mainActivity, 8.0f);
                        TextView createTextView3 = ThemeUtils.createTextView(mainActivity, LicenseInfo.describeExpiry(mainActivity), 14.0f, ThemeUtils.subtle, false);
                        createCard2.addView(createTextView3, layoutParams6);
                        final String describeLicenseCode = LicenseInfo.describeLicenseCode(mainActivity);
                        if (!"License code unavailable".equals(describeLicenseCode)) {
                            createCard2.addView(ThemeUtils.createTextView(mainActivity, describeLicenseCode, 13.0f, ThemeUtils.subtle, false), createTopMarginParams());
                        }
                        String deviceId = LicenseInfo.getDeviceId(mainActivity);
                        String shortDeviceId;
                        // Shows only the last 8 characters behind an ellipsis: a 20-character id
                        // shows as "…" followed by its characters 13 to 20. Ids of 8 characters or
                        // fewer are shown whole.
                        if (deviceId.length() > 8) {
                            shortDeviceId = "…" + deviceId.substring(deviceId.length() - 8);
                        } else {
                            shortDeviceId = deviceId;
                        }
                        createCard2.addView(ThemeUtils.createTextView(mainActivity, "Device ID  " + shortDeviceId, 12.0f, ThemeUtils.subtle, false), createTopMarginParams());
                        ActionButton buttonView2 = new ActionButton(mainActivity, "Enter license code", false);
                        buttonView2.setOnClickListener(new DialogClickListener(this, 5));
                        createCard2.addView(buttonView2, createButtonParams());
                        createColumn3.addView(createCard2, createSectionParams());
                        LinearLayout createCard3 = createCard();
                        createCard3.addView(createSectionHeader("APP"));
                        ActionButton buttonView3 = new ActionButton(mainActivity, "Services & playback settings", true);
                        buttonView3.setOnClickListener(new DialogClickListener(this, 6));
                        createCard3.addView(buttonView3, createButtonParams());
                        ActionButton buttonView4 = new ActionButton(mainActivity, "Check for update", false);
                        TextView createTextView4 = ThemeUtils.createTextView(mainActivity, "", 13.0f, ThemeUtils.subtle, false);
                        buttonView4.setOnClickListener(new ItemClickListener(this, createTextView4, 7));
                        createCard3.addView(buttonView4, createButtonParams());
                        createCard3.addView(createTextView4, createTopMarginParams());
                        ActionButton buttonView5 = new ActionButton(mainActivity, "What's new", false);
                        buttonView5.setOnClickListener(new DialogClickListener(this, 7));
                        createCard3.addView(buttonView5, createButtonParams());
                        createColumn3.addView(createCard3, createSectionParams());
                        LinearLayout createCard4 = createCard();
                        createCard4.addView(createSectionHeader("VIDEO PLAYER"));
                        final boolean isVlcInstalled = IptvUtils.isVlcInstalled(mainActivity);
                        // A player choice of 1 marks the second button as chosen; any other value
                        // marks the built-in player.
                        final boolean vlcChosen = IptvUtils.getPlayerChoice(mainActivity) == 1;
                        LinearLayout linearLayout4 = new LinearLayout(mainActivity);
                        ActionButton buttonView6 = new ActionButton(mainActivity, (vlcChosen ? "" : "✓ ").concat("Built-in"), !vlcChosen);
                        ActionButton buttonView7 = new ActionButton(mainActivity, (vlcChosen ? "✓ " : "").concat("VLC"), vlcChosen);
                        buttonView6.setOnClickListener(new DialogClickListener(this, 0));
                        buttonView7.setOnClickListener(new DialogClickListener(this, 1));
                        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(0, ThemeUtils.dp(mainActivity, 48.0f), 1.0f);
                        layoutParams7.rightMargin = ThemeUtils.dp(mainActivity, 8.0f);
                        linearLayout4.addView(buttonView6, layoutParams7);
                        linearLayout4.addView(buttonView7, new LinearLayout.LayoutParams(0, ThemeUtils.dp(mainActivity, 48.0f), 1.0f));
                        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-1, -2);
                        layoutParams8.topMargin = ThemeUtils.dp(mainActivity, 8.0f);
                        createCard4.addView(linearLayout4, layoutParams8);
                        createCard4.addView(ThemeUtils.createTextView(mainActivity, !isVlcInstalled ? "VLC is not installed. Tap VLC to get it from the Play Store." : vlcChosen ? "Channels and movies open in VLC. Movies resume where you stopped." : "VLC is installed. Choose it to play everything in VLC, or use \"Open in VLC\" on the player.", 13.0f, ThemeUtils.subtle, false), createTopMarginParams());
                        if (!isVlcInstalled) {
                            ActionButton buttonView8 = new ActionButton(mainActivity, "Get VLC", false);
                            buttonView8.setOnClickListener(new DialogClickListener(this, 2));
                            createCard4.addView(buttonView8, createButtonParams());
                        }
                        createColumn3.addView(createCard4, createSectionParams());
                        // Stays empty if the package lookup throws, so the line still renders.
                        String version = "";
                        try {
                            version = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                        } catch (Exception unused) {
                        }
                        TextView createTextView5 = ThemeUtils.createTextView(mainActivity, "Nova TV for Android · version " + version + "\nA player for your own Xtream or M3U service.", 12.0f, ThemeUtils.subtle, false);
                        createTextView5.setLineSpacing(0.0f, 1.3f);
                        createColumn3.addView(createTextView5, createSectionParams());
                        this.rootContainer.addView(scrollView);
                        return;
                    }
                    // Index 3 reuses the plain channel list page; refreshContent picks the
                    // favourites by selectedTab.
                    this.rootContainer.addView(createListPage());
                } else {
                    resetCachesIfChanged();
                    // Runs when there are no movie categories yet, moviesLoading is not set and
                    // no fetch has finished yet (isLocked). With a non-empty title, it starts one
                    // background load and sets moviesLoading, which stops a second load on the
                    // next rebuild and makes the message read as loading. With no title, sortKey
                    // carries the explanation that is shown instead.
                    if (sortedMovieKeys().isEmpty() && !channelBrowser.moviesLoading && !channelBrowser.isLocked) {
                        String title = channelBrowser.currentTitle;
                        if (title != null && !title.isEmpty()) {
                            channelBrowser.moviesLoading = true;
                            channelBrowser.ioExecutor.execute(new ActionTask(this, channelBrowser.currentTitle, channelBrowser.currentSubtitle, channelBrowser.currentUrl, 5));
                        } else {
                            channelBrowser.sortKey = "Movies come from an Xtream login. This service is a playlist link.";
                        }
                    }
                    ArrayList sortedMovieKeys = sortedMovieKeys();
                    LinearLayout content;
                    if (sortedMovieKeys.isEmpty()) {
                        // Message priority: a load in flight first, then the default text when
                        // sortKey is empty, then sortKey itself.
                        String message = channelBrowser.moviesLoading ? "Loading movies…" : channelBrowser.sortKey.isEmpty() ? "No movies were returned for this account." : channelBrowser.sortKey;
                        content = createColumn();
                        content.addView(createMessageBox(message), createSectionParams());
                    } else {
                        // Keeps the chosen category while it still exists, otherwise selects the
                        // first one.
                        if (!sortedMovieKeys.contains(this.selectedMovie)) {
                            this.selectedMovie = (String) sortedMovieKeys.get(0);
                        }
                        final LinearLayout linearLayout5 = new LinearLayout(mainActivity);
                        linearLayout5.setOrientation(LinearLayout.VERTICAL);
                        ArrayList movieTitles = new ArrayList();
                        Iterator it2 = sortedMovieKeys.iterator();
                        while (it2.hasNext()) {
                            movieTitles.add(LabelMapper.toTitleCase((String) it2.next()));
                        }
                        final TrackRef trackRef = new TrackRef(this, 1);
                        linearLayout5.addView(createChipRow(sortedMovieKeys, movieTitles, this.selectedMovie, trackRef));
                        final String movieKey = this.selectedMovie;
                        resetCachesIfChanged();
                        // Lookup order is epgCache, then movieCache, then a background load. A
                        // load starts only when the category has a URL, has not failed before and
                        // is not already pending; HashSet.add returning false blocks a duplicate.
                        List list = (List) channelBrowser.epgCache.get(movieKey);
                        if (list == null) {
                            list = (List) this.movieCache.get(movieKey);
                            if (list == null) {
                                String groupUrl = (String) channelBrowser.groupCache.get(movieKey);
                                if (groupUrl != null && !this.failedLoads.contains(movieKey) && this.pendingLoads.add(movieKey)) {
                                    channelBrowser.ioExecutor.execute(new CacheLoadTask(this, groupUrl, movieKey, channelBrowser.currentTitle, channelBrowser.currentSubtitle, channelBrowser.currentUrl, this.cacheKey));
                                }
                            }
                        }
                        // A list that exists but is empty means the category is empty. A missing
                        // list means the load failed or is still running.
                        if (list == null || list.isEmpty()) {
                            String message;
                            if (list != null) {
                                message = "This category is empty.";
                            } else if (this.failedLoads.contains(this.selectedMovie)) {
                                message = "Could not load " + this.selectedMovie + ". Check the connection and tap the category to try again.";
                            } else {
                                message = "Loading " + this.selectedMovie + "…";
                            }
                            LinearLayout messageColumn = createColumn();
                            messageColumn.addView(createMessageBox(message), createSectionParams());
                            linearLayout5.addView(messageColumn);
                        } else {
                            List filterChannels = SportsHelper.filterChannels(list, this.searchQuery, null, 0L);
                            RecyclerView recyclerView = new RecyclerView(mainActivity, null);
                            // Uses 5 columns from 600dp width upwards and 3 below that.
                            int spanCount = mainActivity.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
                            recyclerView.setLayoutManager(new GridLayoutManager(mainActivity, spanCount));
                            recyclerView.setPadding(ThemeUtils.dp(mainActivity, 12.0f), 0, ThemeUtils.dp(mainActivity, 12.0f), ThemeUtils.dp(mainActivity, 16.0f));
                            recyclerView.setClipToPadding(false);
                            recyclerView.setAdapter(new PosterAdapter(this, filterChannels));
                            linearLayout5.addView(recyclerView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                        }
                        content = linearLayout5;
                    }
                    this.rootContainer.addView(content);
                }
            } else {
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                List groups;
                // Categories come from labelCache keys, or otherwise from the distinct non-empty
                // channel groups in first-seen order.
                if (!channelBrowser.labelCache.isEmpty()) {
                    groups = new ArrayList(channelBrowser.labelCache.keySet());
                } else {
                    Set groupSet = new LinkedHashSet();
                    Iterator it = channelBrowser.channels.iterator();
                    while (it.hasNext()) {
                        ChannelInfo channelInfo = (ChannelInfo) it.next();
                        String group = channelInfo.group;
                        if (group != null && !group.isEmpty()) {
                            groupSet.add(channelInfo.group);
                        }
                    }
                    groups = new ArrayList(groupSet);
                }
                // Drops duplicate names and keeps each one's first position.
                ArrayList categories = new ArrayList();
                Iterator it2 = groups.iterator();
                while (it2.hasNext()) {
                    String group = (String) it2.next();
                    if (!categories.contains(group)) {
                        categories.add(group);
                    }
                }
                // "All" survives only when there are at least two categories to combine. Any other
                // unknown choice falls back to the first category, or to "All" when there are
                // none.
                boolean keepAll = "All".equals(this.selectedCategory) && categories.size() > 1;
                if (!categories.contains(this.selectedCategory) && !keepAll) {
                    this.selectedCategory = categories.isEmpty() ? "All" : (String) categories.get(0);
                }
                ArrayList categoryTitles = new ArrayList();
                Iterator it3 = categories.iterator();
                while (it3.hasNext()) {
                    categoryTitles.add(SportsHelper.toCategoryTitle((String) it3.next()));
                }
                linearLayout.addView(createChipRow(categories, categoryTitles, this.selectedCategory, new TrackRef(this, 0)));
                View view = new View(mainActivity);
                view.setBackgroundColor(ThemeUtils.stroke);
                linearLayout.addView(view, new LinearLayout.LayoutParams(-1, ThemeUtils.dp(mainActivity, 1.0f)));
                // The dropdown replaces the header title only when there is more than one category
                // and headerFrame has already been created by showTab.
                if (categories.size() > 1 && this.headerFrame != null) {
                    this.headerFrame.removeAllViews();
                    final String categoryTitle = "All".equals(this.selectedCategory) ? "All channels" : SportsHelper.toCategoryTitle(this.selectedCategory);
                    LinearLayout linearLayout2 = new LinearLayout(mainActivity);
                    linearLayout2.setGravity(16);
                    linearLayout2.setPadding(ThemeUtils.dp(mainActivity, 16.0f), 0, ThemeUtils.dp(mainActivity, 14.0f), 0);
                    linearLayout2.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 8.0f, ThemeUtils.stroke, mainActivity));
                    linearLayout2.setClickable(true);
                    TextView createTextView = ThemeUtils.createTextView(mainActivity, categoryTitle, 14.0f, ThemeUtils.text, true);
                    createTextView.setSingleLine(true);
                    createTextView.setEllipsize(TextUtils.TruncateAt.END);
                    linearLayout2.addView(createTextView, new LinearLayout.LayoutParams(-2, -2, 1.0f));
                    TextView createTextView2 = ThemeUtils.createTextView(mainActivity, "▾", 14.0f, ThemeUtils.accent, true);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams.leftMargin = ThemeUtils.dp(mainActivity, 8.0f);
                    linearLayout2.addView(createTextView2, layoutParams);
                    linearLayout2.setContentDescription("Category " + categoryTitle + ". Choose a category");
                    linearLayout2.setOnClickListener(new ItemClickListener(this, categories, 5));
                    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, ThemeUtils.dp(mainActivity, 40.0f), 17);
                    layoutParams2.leftMargin = ThemeUtils.dp(mainActivity, 4.0f);
                    layoutParams2.rightMargin = ThemeUtils.dp(mainActivity, 4.0f);
                    this.headerFrame.addView(linearLayout2, layoutParams2);
                }
                linearLayout.addView(createListPage(), new LinearLayout.LayoutParams(-1, 0, 1.0f));
                this.rootContainer.addView(linearLayout);
            }
        } else {
            LinearLayout historyColumn = createColumn();
            // The header count is taken after the search filter, not from the full history.
            List history = SportsHelper.filterChannels(mainActivity.screenController.collectChannels(true), this.searchQuery, null, 0L);
            LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams9.setMargins(ThemeUtils.dp(mainActivity, 16.0f), ThemeUtils.dp(mainActivity, 16.0f), ThemeUtils.dp(mainActivity, 16.0f), ThemeUtils.dp(mainActivity, 8.0f));
            historyColumn.addView(createSectionHeader("WATCH HISTORY (" + history.size() + ")"), layoutParams9);
            if (history.isEmpty()) {
                LinearLayout createColumn4 = createColumn();
                createColumn4.addView(createMessageBox(this.searchQuery.isEmpty() ? "Movies you watch appear here, so you can carry on where you stopped." : "Nothing in your history matches."), createSectionParams());
                historyColumn.addView(createColumn4);
            } else {
                RecyclerView recyclerView2 = new RecyclerView(mainActivity, null);
                int spanCount = mainActivity.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
                recyclerView2.setLayoutManager(new GridLayoutManager(mainActivity, spanCount));
                recyclerView2.setPadding(ThemeUtils.dp(mainActivity, 12.0f), 0, ThemeUtils.dp(mainActivity, 12.0f), ThemeUtils.dp(mainActivity, 16.0f));
                recyclerView2.setClipToPadding(false);
                recyclerView2.setAdapter(new PosterAdapter(this, history));
                historyColumn.addView(recyclerView2, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            }
            this.rootContainer.addView(historyColumn);
        }
    }

    public final TextView createSectionHeader(String title) {
        TextView createTextView = ThemeUtils.createTextView(this.activity, title, 12.0f, ThemeUtils.subtle, true);
        createTextView.setLetterSpacing(0.08f);
        return createTextView;
    }

    /**
     * Switches to tab and rebuilds the whole screen. Views are created in the order later calls
     * need them: headerFrame before refreshTitle, tabBar before addNavTab, and rootContainer
     * before rebuildContent.
     */
    public final void showTab(int tab) {
        this.selectedTab = tab;
        this.rebuildPending = true;
        ChannelBrowser channelBrowser = this.state;
        // The view references held by state belong to the screen being replaced, so they are
        // cleared.
        channelBrowser.spanCount = 1;
        channelBrowser.infoView = null;
        channelBrowser.titleView = null;
        channelBrowser.placeholderView = null;
        MainActivity mainActivity = this.activity;
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(ThemeUtils.ink);
        LinearLayout linearLayout2 = new LinearLayout(mainActivity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(16);
        int dp = ThemeUtils.dp(mainActivity, 16.0f);
        linearLayout2.setPadding(dp, 0, dp, 0);
        this.headerFrame = new FrameLayout(mainActivity);
        linearLayout2.addView(this.headerFrame, new LinearLayout.LayoutParams(0, -1, 1.0f));
        refreshTitle();
        ImageView imageView = new ImageView(mainActivity);
        imageView.setImageResource(2131165270);
        imageView.setColorFilter(ThemeUtils.text);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setClickable(true);
        imageView.setContentDescription("Search");
        imageView.setOnClickListener(new DialogClickListener(this, 3));
        int dp2 = ThemeUtils.dp(mainActivity, 48.0f);
        linearLayout2.addView(imageView, new LinearLayout.LayoutParams(dp2, dp2));
        final String describeLicenseStatus = LicenseInfo.describeLicenseStatus(mainActivity);
        // The licence badge is left out of the header on the Channels and Movies tabs.
        if (this.selectedTab != 2 && this.selectedTab != 3 && !describeLicenseStatus.isEmpty()) {
            View createBadge = ThemeUtils.createBadge(describeLicenseStatus.startsWith("TRIAL") ? 4 : 5, mainActivity, describeLicenseStatus);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.leftMargin = ThemeUtils.dp(mainActivity, 4.0f);
            createBadge.setOnClickListener(new DialogClickListener(this, 4));
            linearLayout2.addView(createBadge, layoutParams);
        }
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, ThemeUtils.dp(mainActivity, 56.0f)));
        EditText editText = new EditText(mainActivity);
        editText.setHint("Search channels or what's on");
        editText.setHintTextColor(ThemeUtils.subtle);
        editText.setTextColor(ThemeUtils.text);
        editText.setSingleLine(true);
        editText.setInputType(1);
        editText.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panel, 10.0f, ThemeUtils.stroke, mainActivity));
        editText.setPadding(ThemeUtils.dp(mainActivity, 16.0f), 0, ThemeUtils.dp(mainActivity, 16.0f), 0);
        editText.setText(this.searchQuery);
        // The box keeps its previous text and visibility across tab switches; visibility 0 is
        // visible and 8 is gone.
        editText.setVisibility(this.searchVisible ? 0 : 8);
        editText.addTextChangedListener(new FieldWatcher(this, 2));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, ThemeUtils.dp(mainActivity, 48.0f));
        layoutParams2.setMargins(ThemeUtils.dp(mainActivity, 16.0f), 0, ThemeUtils.dp(mainActivity, 16.0f), ThemeUtils.dp(mainActivity, 8.0f));
        this.searchBox = editText;
        linearLayout.addView(editText, layoutParams2);
        this.rootContainer = new FrameLayout(mainActivity);
        linearLayout.addView(this.rootContainer, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout linearLayout3 = new LinearLayout(mainActivity);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setBackgroundColor(ThemeUtils.panel);
        this.tabBar = linearLayout3;
        View view = new View(mainActivity);
        view.setBackgroundColor(ThemeUtils.stroke);
        linearLayout.addView(view, new LinearLayout.LayoutParams(-1, ThemeUtils.dp(mainActivity, 1.0f)));
        linearLayout.addView(linearLayout3, new LinearLayout.LayoutParams(-1, ThemeUtils.dp(mainActivity, 56.0f)));
        addNavTab(2131165265, 2, "Channels");
        addNavTab(2131165268, 3, "Movies");
        addNavTab(2131165266, 4, "Favorites");
        addNavTab(2131165267, 1, "History");
        addNavTab(2131165269, 5, "Settings");
        mainActivity.setContentView(linearLayout);
        rebuildContent();
        Handler handler = channelBrowser.mainHandler;
        ProgressTask progressTask = this.refreshTask;
        // Removing the callback first keeps only one pending refresh, due 60 s after the latest
        // tab switch.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 60000L);
    }

    /**
     * Puts the plain title back. Does nothing until showTab has created headerFrame. Gravity
     * 8388627 is start plus vertical centre.
     */
    public final void refreshTitle() {
        ViewGroup viewGroup = this.headerFrame;
        if (viewGroup == null) {
            return;
        }
        viewGroup.removeAllViews();
        TextView createTextView = ThemeUtils.createTextView(this.activity, "Nova TV", 20.0f, ThemeUtils.text, true);
        this.headerFrame.addView(createTextView, new FrameLayout.LayoutParams(-2, -2, 8388627));
    }
}
