/*
 * Builds the settings screen for the activity as a tree of Android views, sized and arranged by a
 * compact or wide layout fixed at construction. buildPanel must run first: it creates panelLayout,
 * the tab views and rootLayout, which updateTabStyles and rebuildPage then read. rebuildPage
 * clears rootLayout and refills it for selectedTabIndex, from the account store's saved services,
 * from playback preferences, or from guide data in the activity's state, with addSettingRow
 * drawing each option row. The methods share selectedTabIndex, defaultFocusView (the current
 * page's first focus target) and pendingFocusIndex (a one-shot refocus request).
 */
package app.playback2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.activation.TabClickListener;
import app.core.ActionTask;
import app.core.PlayerTaskRunnable;
import app.account.AccountScreen;
import app.core.ActionBinding;
import tv.nova.player.MainActivity;

/**
 * Settings panel content with three tabs: saved services, playback options and
 * TV guide sources.
 */
public final class SettingsPanel {

    /**
     * Parallel to shortTabTitles: index i names the same tab in both arrays, and that index is
     * what selectedTabIndex and the tab click listeners use.
     */
    public static final String[] tabTitles;
    public static final String[] shortTabTitles;
    /**
     * Filled by buildPanel in tab order, so a view's position in this list equals its tab index;
     * updateTabStyles relies on that when it compares i with selectedTabIndex.
     */
    public final ArrayList<TextView> tabViews = new ArrayList<>();

    public final MainActivity activity;
    /**
     * rebuildPage reads its account field for the saved services, their status cache and the
     * last-used service preference.
     */
    public final ActionBinding store;
    // Which tab is currently selected (0..2).
    public int selectedTabIndex = 0;
    // True on narrow screens (under 600dp wide); rows stack and wrap instead of lining up.
    public final boolean compactLayout;
    /**
     * Outermost view that buildPanel returns; it holds the header and the body row or column.
     */
    public LinearLayout panelLayout;
    /**
     * Area beside or below the tabs; rebuildPage empties and refills it on each call.
     */
    public LinearLayout rootLayout;
    /**
     * Where tab pages add their rows: rootLayout itself, or on compact screens an inner column
     * inside a scroll view.
     */
    public LinearLayout contentLayout;
    /**
     * First focus target of the current page; rebuildPage clears it and the first button or
     * setting row added claims it.
     */
    public View defaultFocusView;
    /**
     * Set by updateTabStyles to the tab view at selectedTabIndex; it is left unchanged if no tab
     * matches.
     */
    public TextView selectedTabView;
    /**
     * Index of a child to focus after the next rebuild; -1 means no request, and rebuildPage
     * resets it to -1 once read.
     */
    public int pendingFocusIndex = -1;

    static {
        tabTitles = new String[]{"Saved Services", "Playback", "TV Guide"};
        shortTabTitles = new String[]{"Services", "Playback", "Guide"};
    }

    public SettingsPanel(MainActivity activity, ActionBinding binding) {
        this.activity = activity;
        this.store = binding;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density, computed once here: 1080 px at density 2.625
        // gives about 411 dp (compact), while 1920 px at density 2 gives 960 dp (wide).
        this.compactLayout = metrics.widthPixels / metrics.density < 600.0f;
    }

    /**
     * Builds the settings page: the header, then the tab column (shortTabTitles in a row above the
     * content on compact screens) beside rootLayout, which rebuildPage fills for selectedTabIndex.
     * Focus starts on the selected tab once nothing in the page has taken it.
     */
    public final LinearLayout buildPanel() {
        panelLayout = IptvUtils.createScreenLayout(activity);
        panelLayout.addView(IptvUtils.createHeader(activity, activity.state, "SETTINGS"));
        LinearLayout body = new LinearLayout(activity);
        // The body and the tab strip take opposite orientations, so compact screens get a
        // horizontal tab strip stacked above the content, and wide screens a vertical tab column
        // beside it.
        body.setOrientation(compactLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f);
        bodyParams.topMargin = IptvUtils.dpToPx(activity, 12.0f);
        panelLayout.addView(body, bodyParams);
        LinearLayout tabColumn = new LinearLayout(activity);
        tabColumn.setOrientation(compactLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Compact tabs sit in a 44 dp high strip across the full width; wide tabs sit in a 220 dp
        // wide column as tall as its contents.
        body.addView(tabColumn, compactLayout ? new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 44.0f)) : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 220.0f), WRAP_CONTENT));
        // Cleared so that calling buildPanel again does not leave views from an earlier build in
        // the list and break the index-to-tab match.
        tabViews.clear();
        String[] titles = compactLayout ? shortTabTitles : tabTitles;
        for (int i = 0; i < titles.length; i++) {
            TextView tab = IptvUtils.createTextView(activity, titles[i], 16, Palette.textPrimary, true);
            tab.setGravity(compactLayout ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            tab.setPaddingRelative(IptvUtils.dpToPx(activity, 16.0f), 0, IptvUtils.dpToPx(activity, 16.0f), 0);
            tab.setFocusable(true);
            tab.setClickable(true);
            // Each tab's listener receives its own index i, which becomes the tab index it
            // reports.
            tab.setOnClickListener(new TabClickListener(i, 0, this));
            tab.setOnFocusChangeListener(new SettingsFocusListener(this, 1));
            tab.setOnKeyListener(new FocusKeyListener(this, 1));
            // Compact tabs all get weight 1 and zero width, so the three share the strip equally;
            // wide tabs are full column width and 52 dp tall.
            LinearLayout.LayoutParams tabParams = compactLayout ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f) : new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 52.0f));
            // The 8 dp gap goes only between tabs, never before the first one.
            if (i > 0) {
                if (compactLayout) {
                    tabParams.setMarginStart(IptvUtils.dpToPx(activity, 8.0f));
                } else {
                    tabParams.topMargin = IptvUtils.dpToPx(activity, 8.0f);
                }
            }
            tabColumn.addView(tab, tabParams);
            tabViews.add(tab);
        }
        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero size plus weight 1 along the body's orientation lets rootLayout take all the space
        // the tabs leave.
        LinearLayout.LayoutParams rootParams = compactLayout ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f) : new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f);
        if (compactLayout) {
            rootParams.topMargin = IptvUtils.dpToPx(activity, 12.0f);
        } else {
            rootParams.setMarginStart(IptvUtils.dpToPx(activity, 24.0f));
        }
        body.addView(rootLayout, rootParams);
        // Both calls need tabViews and rootLayout, so they can only run after both are built
        // above.
        updateTabStyles();
        rebuildPage();
        // Posting defers the work until rootLayout has been attached and laid out, after the page
        // content exists.
        rootLayout.post(new PlayerTaskRunnable(this, rootLayout, 17));
        return panelLayout;
    }

    // Highlights the selected tab and gives the focused one an accent fill and a slight enlargement.
    public final void updateTabStyles() {
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tab = tabViews.get(i);
            boolean active = i == selectedTabIndex;
            boolean focused = tab.hasFocus();
            // Focus takes priority over selection: a focused tab always gets background-colored
            // text on an accent fill, even when it is also the selected tab.
            tab.setTextColor(focused ? Palette.background : (active ? Palette.accent : Palette.textPrimary));
            // Selected but unfocused tabs get a raised fill with a 2 dp accent stroke; other tabs
            // are transparent, and a stroke width of 0 adds no border.
            tab.setBackground(focused ? createRoundedBackground(Palette.accent, 10, 3, Palette.textPrimary) :
                    createRoundedBackground(active ? Palette.surfaceRaised : Color.TRANSPARENT, 10, active ? 2 : 0, Palette.accent));
            tab.setScaleX(focused ? 1.03f : 1.0f);
            tab.setScaleY(focused ? 1.03f : 1.0f);
            if (active) {
                selectedTabView = tab;
            }
        }
    }

    // Clears rootLayout and fills it with the rows of the tab that selectedTabIndex names.
    public final void rebuildPage() {
        // The refocus request is taken and cleared before the rebuild, so it is applied at most
        // once.
        int refocusIndex = pendingFocusIndex;
        pendingFocusIndex = -1;
        rootLayout.removeAllViews();
        // With the old page gone, this lets the first button or row of the new page become the
        // default focus target.
        defaultFocusView = null;
        contentLayout = rootLayout;
        // Non-services tabs on compact screens scroll as one column. The services tab adds to
        // rootLayout directly because it has its own scrolling list below a fixed action row.
        if (compactLayout && selectedTabIndex != 0) {
            ScrollView scrollView = new ScrollView(activity);
            scrollView.setVerticalFadingEdgeEnabled(true);
            scrollView.setFadingEdgeLength(IptvUtils.dpToPx(activity, 32.0f));
            rootLayout.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            contentLayout = new LinearLayout(activity);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(contentLayout, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        if (selectedTabIndex == 0) {
            TextView title = IptvUtils.createTextView(activity, "Saved Services", 22, Palette.textPrimary, true);
            LinearLayout actionRow = new LinearLayout(activity);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            // On compact screens the title takes its own line above a 44 dp button row; on wide
            // screens the title shares one 54 dp row with the buttons and takes the width they
            // leave.
            if (compactLayout) {
                rootLayout.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 44.0f));
                actionRowParams.topMargin = IptvUtils.dpToPx(activity, 12.0f);
                rootLayout.addView(actionRow, actionRowParams);
            } else {
                rootLayout.addView(actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 54.0f)));
                actionRow.addView(title, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
            }
            AccountScreen accountStore = this.store.account;
            // Only offer the update button when one of the saved services is the one in use.
            boolean hasActiveService = false;
            // Each saved service id is compared with the last_service preference, which is read
            // again on every pass through the loop.
            for (SavedService service : new ArrayList<>(accountStore.services)) {
                if (service.id.equals(((SharedPreferences) accountStore.store.target).getString("last_service", ""))) {
                    hasActiveService = true;
                }
            }
            View updateButton = null;
            if (hasActiveService) {
                updateButton = IptvUtils.createButton(activity, "\u21BB  UPDATE PLAYLIST", false);
                actionRow.addView(updateButton, compactLayout ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f) : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 210.0f), IptvUtils.dpToPx(activity, 44.0f)));
                updateButton.setOnClickListener(new ItemClickListener(this, updateButton, 13));
            }
            View addServiceButton = IptvUtils.createButton(activity, "+ ADD SERVICE", true);
            ViewGroup.MarginLayoutParams addParams = compactLayout ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f) : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 180.0f), IptvUtils.dpToPx(activity, 44.0f));
            // The 10 dp start margin is only needed when the update button sits to the left of
            // this one.
            if (updateButton != null) {
                addParams.setMarginStart(IptvUtils.dpToPx(activity, 10.0f));
            }
            actionRow.addView(addServiceButton, addParams);
            addServiceButton.setOnClickListener(new AddServiceClickListener(this, 1));
            View firstFocus = updateButton != null ? updateButton : addServiceButton;
            // defaultFocusView was cleared at the start of this method and nothing has set it
            // since, so the leftmost action button becomes the page's default focus here.
            if (defaultFocusView == null) {
                defaultFocusView = firstFocus;
                firstFocus.setOnKeyListener(new FocusKeyListener(this, 0));
            }
            ScrollView listScroll = new ScrollView(activity);
            listScroll.setVerticalFadingEdgeEnabled(true);
            listScroll.setFadingEdgeLength(IptvUtils.dpToPx(activity, 32.0f));
            // Zero height with weight 1 makes the list fill whatever height the title and action
            // row leave.
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f);
            listParams.topMargin = IptvUtils.dpToPx(activity, 10.0f);
            rootLayout.addView(listScroll, listParams);
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            listScroll.addView(list);
            // Work on a copy of the saved accounts rather than the store's own list.
            ArrayList<SavedService> snapshot = new ArrayList<>(accountStore.services);
            // With no services, only this message is shown, because the loop below has nothing to
            // iterate.
            if (snapshot.isEmpty()) {
                TextView empty = IptvUtils.createTextView(activity, "No saved services yet. Add an Xtream login or M3U playlist link to get started.", 17, Palette.textSecondary, false);
                empty.setGravity(Gravity.CENTER);
                list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, compactLayout ? 160.0f : 200.0f)));
            }
            for (SavedService request : snapshot) {
                LinearLayout serviceCard = new LinearLayout(activity);
                // Compact cards stack their info above the buttons (vertical, no gravity). Wide
                // cards put them side by side with vertical centering.
                serviceCard.setOrientation(compactLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                serviceCard.setGravity(compactLayout ? Gravity.NO_GRAVITY : Gravity.CENTER_VERTICAL);
                // Compact cards use 16 dp padding on every side; wide cards use 12 dp top and
                // bottom, 16 dp at the start and 14 dp at the end.
                serviceCard.setPaddingRelative(IptvUtils.dpToPx(activity, 16.0f), IptvUtils.dpToPx(activity, compactLayout ? 16.0f : 12.0f), IptvUtils.dpToPx(activity, compactLayout ? 16.0f : 14.0f), IptvUtils.dpToPx(activity, compactLayout ? 16.0f : 12.0f));
                serviceCard.setBackground(createRoundedBackground(Palette.surface, 16, 1, Color.rgb(35, 48, 64)));
                serviceCard.setMinimumHeight(IptvUtils.dpToPx(activity, 100.0f));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                cardParams.bottomMargin = IptvUtils.dpToPx(activity, 12.0f);
                list.addView(serviceCard, cardParams);
                LinearLayout info = new LinearLayout(activity);
                info.setOrientation(LinearLayout.VERTICAL);
                // On wide cards the info column takes the width left after the buttons and keeps a
                // 16 dp gap before them.
                LinearLayout.LayoutParams infoParams = compactLayout ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
                if (!compactLayout) {
                    infoParams.setMarginEnd(IptvUtils.dpToPx(activity, 16.0f));
                }
                serviceCard.addView(info, infoParams);
                LinearLayout nameRow = new LinearLayout(activity);
                nameRow.setGravity(Gravity.CENTER_VERTICAL);
                info.addView(nameRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                // The label starts as the stored server string. For a playlist it becomes the
                // link's host when parsing finds a non-empty one, so a link with host H shows as
                // "M3U Playlist - H"; otherwise the whole server string follows the prefix, and a
                // parse exception leaves it unchanged.
                String displayName = request.server;
                if (request.isM3u) {
                    StringBuilder builder = new StringBuilder("M3U Playlist - ");
                    try {
                        String host = Uri.parse(displayName).getHost();
                        if (host != null && !host.isEmpty()) {
                            displayName = host;
                        }
                    } catch (Exception ignored) {
                    }
                    displayName = builder.append(displayName).toString();
                }
                TextView nameView = IptvUtils.createTextView(activity, displayName, 17, Palette.textPrimary, true);
                nameView.setSingleLine(true);
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                nameRow.addView(nameView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
                // The preference is read again for each card; only the card whose id matches gets
                // the ACTIVE badge beside its name.
                String currentService = ((SharedPreferences) accountStore.store.target).getString("last_service", "");
                boolean isActive = request.id.equals(currentService);
                if (isActive) {
                    TextView activeBadge = IptvUtils.createTextView(activity, "ACTIVE", 10, Palette.accent, true);
                    activeBadge.setGravity(Gravity.CENTER);
                    activeBadge.setPaddingRelative(IptvUtils.dpToPx(activity, 8.0f), IptvUtils.dpToPx(activity, 4.0f), IptvUtils.dpToPx(activity, 8.0f), IptvUtils.dpToPx(activity, 4.0f));
                    activeBadge.setBackground(createRoundedBackground(0xFF0E3532, 8, 0, 0));
                    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    ap.setMarginStart(IptvUtils.dpToPx(activity, 8.0f));
                    nameRow.addView(activeBadge, ap);
                }
                String usernameText = request.isM3u ? "Playlist link saved" : "Username  \u00B7  " + request.username; // a 2-space gap around the dot
                TextView usernameView = IptvUtils.createTextView(activity, usernameText, 13, Palette.textSecondary, false);
                usernameView.setSingleLine(true);
                usernameView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                usernameParams.topMargin = IptvUtils.dpToPx(activity, 4.0f);
                info.addView(usernameView, usernameParams);
                // Xtream accounts get a status line that the account check fills in below;
                // M3U playlists have no account to check, so their label is never shown.
                final TextView statusLabel;
                if (request.isM3u) {
                    // Both branches produce a non-null label, so the cache lookup and background
                    // task below can use it without a null check.
                    statusLabel = IptvUtils.createTextView(activity, "", 13, Palette.textSecondary, false);
                } else {
                    statusLabel = IptvUtils.createTextView(activity, "Checking account\u2026", 13, Palette.textSecondary, false);
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    statusParams.topMargin = IptvUtils.dpToPx(activity, 3.0f);
                    info.addView(statusLabel, statusParams);
                }
                LinearLayout serviceControls = new LinearLayout(activity);
                serviceControls.setGravity(Gravity.CENTER_VERTICAL);
                // Compact cards put the buttons on their own full-width row under the info; wide
                // cards keep them at their own width on the right.
                LinearLayout.LayoutParams serviceControlParams = new LinearLayout.LayoutParams(compactLayout ? MATCH_PARENT : WRAP_CONTENT, IptvUtils.dpToPx(activity, 44.0f));
                if (compactLayout) {
                    serviceControlParams.topMargin = IptvUtils.dpToPx(activity, 12.0f);
                }
                serviceCard.addView(serviceControls, serviceControlParams);
                TextView connectButton = IptvUtils.createButton(activity, "CONNECT", true);
                // On compact cards the weights are 1.2, 1 and 1, so CONNECT gets 1.2 / 3.2 = 37.5%
                // of the row width before margins and the other two 31.25% each.
                serviceControls.addView(connectButton, compactLayout ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.2f) : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 108.0f), IptvUtils.dpToPx(activity, 44.0f)));
                // The three buttons share one listener class and the same service; only the last
                // argument differs between them.
                connectButton.setOnClickListener(new SavedServiceClickListener(this, request, 0));
                View editButton = IptvUtils.createButton(activity, "EDIT", false);
                ViewGroup.MarginLayoutParams editParams = compactLayout ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f) : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 95.0f), IptvUtils.dpToPx(activity, 44.0f));
                editParams.setMarginStart(IptvUtils.dpToPx(activity, 8.0f));
                serviceControls.addView(editButton, editParams);
                editButton.setOnClickListener(new SavedServiceClickListener(this, request, 1));
                View deleteButton = IptvUtils.createButton(activity, "DELETE", false);
                ViewGroup.MarginLayoutParams deleteParams = compactLayout ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f) : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 105.0f), IptvUtils.dpToPx(activity, 44.0f));
                deleteParams.setMarginStart(IptvUtils.dpToPx(activity, 8.0f));
                serviceControls.addView(deleteButton, deleteParams);
                deleteButton.setOnClickListener(new SavedServiceClickListener(this, request, 2));

                // Use the cached status when this service was checked in the last five minutes,
                // otherwise run the check in the background.
                CachedStatus cachedStatus = accountStore.statusCache.get(request.id);
                // 300000 ms is five minutes. A status checked 240000 ms ago is reused, while one
                // checked 360000 ms ago, or never, starts a new check. The lookup runs for every
                // card, including playlists.
                boolean cacheHit = cachedStatus != null && System.currentTimeMillis() - cachedStatus.checkedAt < 300000L;
                if (cacheHit) {
                    statusLabel.setText(cachedStatus.message);
                    statusLabel.setTextColor(cachedStatus.color);
                    // Only a cached status flagged expired restyles the connect button. An
                    // uncached check hands that label and button to the background task instead.
                    if (cachedStatus.expired) {
                        IptvUtils.styleButton(accountStore.activity, connectButton);
                    }
                } else {
                    // The check runs on the app state's network executor and receives this card's
                    // label and connect button so it can update them once done.
                    accountStore.appState.networkExecutor.execute(new ActionTask(accountStore, request, statusLabel, connectButton, 10));
                }
            }
        } else if (selectedTabIndex == 1) {
            TextView title = IptvUtils.createTextView(activity, "Playback", 22, Palette.textPrimary, true);
            contentLayout.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 48.0f)));
            // The value pill shows the alternative player's label only when the stored choice is
            // 1; any other choice shows BUILT-IN.
            addSettingRow(contentLayout, "Video Player", "Built-in player, or open channels and movies in VLC", IptvUtils.getPlayerChoice(activity) == 1 ? "VLC" : "BUILT-IN", new SettingsAction(this, 7));
            int smoothness = PlaybackFormats.getSmoothnessProfile(activity);
            // Profile 3 shows AUTO. Other values are clamped into 0..2 before indexing presets, so
            // -1 shows preset 0 and 5 shows preset 2. Upper-casing with Locale.ROOT keeps the
            // label the same whatever the device language.
            addSettingRow(contentLayout, "Playback Smoothness", "Adjust live buffer target (Auto starts Balanced and raises after stalls)",
                    smoothness == 3 ? "AUTO" : PlaybackFormats.presets[Math.max(0, Math.min(2, smoothness))].label.toUpperCase(Locale.ROOT),
                    new SettingsAction(this, 8));
            // A missing preference defaults to 0 (AUTO), and the clamp keeps any stored value
            // inside the four names: 7 shows "1080P MAX".
            int qualityIdx = getPlaybackPrefs().getInt("quality_override", 0);
            String[] qualityNames = {"AUTO", "480P MAX", "720P MAX", "1080P MAX"};
            addSettingRow(contentLayout, "Adaptive Stream Quality", "Maximum resolution for HLS and DASH streams", qualityNames[Math.max(0, Math.min(3, qualityIdx))], new SettingsAction(this, 0));
            TextView advDivider = IptvUtils.createTextView(activity, "ADVANCED", 12, Palette.textSecondary, true);
            LinearLayout.LayoutParams advParams = new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 32.0f));
            advParams.topMargin = IptvUtils.dpToPx(activity, 12.0f);
            contentLayout.addView(advDivider, advParams);
            // The defaults differ: prefer_hls reads as ON until changed, and debug_overlay reads
            // as OFF.
            addSettingRow(contentLayout, "Prefer HLS Streams", "Use .m3u8 adaptive playlists instead of raw .ts when available", getPlaybackPrefs().getBoolean("prefer_hls", true) ? "ON" : "OFF", new SettingsAction(this, 1));
            addSettingRow(contentLayout, "Player Debug Overlay", "Show stream type, buffer seconds, live offset, and bitrate over video", getPlaybackPrefs().getBoolean("debug_overlay", false) ? "ON" : "OFF", new SettingsAction(this, 2));
            // defaultFocusView here is the first row addSettingRow added on this page; the
            // focus-key listener is attached to it again.
            if (defaultFocusView != null) {
                defaultFocusView.setOnKeyListener(new FocusKeyListener(this, 0));
            }
        } else {
            TextView title = IptvUtils.createTextView(activity, "TV Guide", 22, Palette.textPrimary, true);
            contentLayout.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 48.0f)));
            AppState appState = activity.state;
            // Returns the channels the guide summary counts; when it is empty, no per-channel
            // guide lookups run.
            ArrayList<ChannelInfo> guideChannels = SportsHelper.uniqueChannels(appState);
            String guideInfo;
            if (guideChannels.isEmpty()) {
                guideInfo = "Connect a service to load its TV guide.";
            } else {
                // Reading the field makes sure ExtraGuides is initialized.
                HashMap countryChannels = ExtraGuides.COUNTRY_FEEDS;
                int withGuide = 0;
                for (ChannelInfo ch : guideChannels) {
                    // A channel counts as covered when the guide holds at least one programme
                    // under its guide key.
                    if (!appState.guide.programmesFor(appState.guide.epgKey(ch)).isEmpty()) withGuide++;
                }
                // Locale.US fixes comma grouping, so 1234 of 5678 reads "1,234 of 5,678 channels
                // have a guide right now." whatever the device locale.
                guideInfo = String.format(Locale.US,
                        "%,d of %,d channels have a guide right now.", withGuide, guideChannels.size());
            }
            TextView guideSummary = IptvUtils.createTextView(activity, guideInfo, 14, Palette.textSecondary, false);
            LinearLayout.LayoutParams guideSummaryParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            guideSummaryParams.bottomMargin = IptvUtils.dpToPx(activity, 12.0f);
            contentLayout.addView(guideSummary, guideSummaryParams);

            // The three guide sources, in plain language with their current state.
            SharedPreferences guideState = activity.getApplicationContext()
                    .getSharedPreferences("tv_guide", Context.MODE_PRIVATE);
            String providerState = guideState.getString("provider_status", "");
            // provider_enabled defaults to true. When it is on, a stored provider_status replaces
            // the default subtitle; when it is off, the row shows OFF with a fixed explanation.
            addSettingRow(contentLayout, "Provider Guide",
                    IptvUtils.guidePrefs(activity).getBoolean("provider_enabled", true)
                            ? (providerState.isEmpty() ? "Your provider's own guide, found automatically" : providerState)
                            : "Off: your provider's guide is not loaded",
                    IptvUtils.guidePrefs(activity).getBoolean("provider_enabled", true) ? "AUTO" : "OFF",
                    new SettingsAction(this, 3));

            HashMap extras = ExtraGuides.COUNTRY_FEEDS;
            String extraState = activity.getApplicationContext()
                    .getSharedPreferences("extra_guides", Context.MODE_PRIVATE)
                    .getString("status", "");

            // Unlike the provider guide, extra guides default to off until the "enabled" flag is
            // stored as true.
            boolean extraOn = activity.getApplicationContext().getSharedPreferences("extra_guides", Context.MODE_PRIVATE).getBoolean("enabled", false);

            addSettingRow(contentLayout, "Extra TV Guides",
                    extraOn
                            ? (extraState.isEmpty() ? "Free public guides for channels your provider's guide misses" : extraState)
                            : "Off: only your provider's guide. Turn on to fill gaps with free public guides",
                    extraOn ? "AUTO" : "OFF",
                    new SettingsAction(this, 4));

            // With no stored link the row offers ADD. Otherwise it shows "Using" plus the link's
            // host, falling back to the whole link when parsing finds no host or throws.
            String customGuide = IptvUtils.guidePrefs(activity).getString("custom_url", "");
            String customGuideText;
            if (customGuide.isEmpty()) {
                customGuideText = "Add an XMLTV guide link of your own (.xml or .xml.gz)";
            } else {
                String host;
                try {
                    host = Uri.parse(customGuide).getHost();
                    if (host == null || host.isEmpty()) {
                        host = customGuide;
                    }
                } catch (Exception e) {
                    host = customGuide;
                }
                customGuideText = "Using " + host;
            }
            addSettingRow(contentLayout, "My Guide Link",
                    customGuideText,
                    customGuide.isEmpty() ? "ADD" : "EDIT",
                    new SettingsAction(this, 5));
            // Each setting row hands its own SettingsAction to addSettingRow, which runs it
            // through the row's click listener.
            addSettingRow(contentLayout, "Reload TV Guide", "Download every guide again for the service in use", "RELOAD", new SettingsAction(this, 6));
            if (defaultFocusView != null) {
                defaultFocusView.setOnKeyListener(new FocusKeyListener(this, 0));
            }
        }
        // The request is posted to contentLayout so the focus change runs after the new rows are
        // laid out.
        if (refocusIndex >= 0) {
            contentLayout.post(new FocusRunnable(refocusIndex, contentLayout));
        }
    }

    /**
     * Appends one focusable card to parent: a title and subtitle column on the left and a value
     * pill on the right. Compact rows wrap to their content with a 72 dp minimum and allow a
     * two-line subtitle; wide rows are a fixed 76 dp with a one-line subtitle. The first row added
     * after defaultFocusView was cleared becomes the page's default focus and gets the focus-key
     * listener.
     */
    public final void addSettingRow(LinearLayout parent, String title, String subtitle, String valueText, Runnable onClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPaddingRelative(IptvUtils.dpToPx(activity, 16.0f), IptvUtils.dpToPx(activity, 10.0f), IptvUtils.dpToPx(activity, 16.0f), IptvUtils.dpToPx(activity, 10.0f));
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(createRoundedBackground(Palette.surface, 14, 1, Color.rgb(35, 48, 64)));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, compactLayout ? WRAP_CONTENT : IptvUtils.dpToPx(activity, 76.0f));
        if (compactLayout) {
            row.setMinimumHeight(IptvUtils.dpToPx(activity, 72.0f));
        }
        rowParams.bottomMargin = IptvUtils.dpToPx(activity, 10.0f);
        parent.addView(row, rowParams);
        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        row.addView(textColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
        textColumn.addView(IptvUtils.createTextView(activity, title, 16, Palette.textPrimary, true));
        TextView subtitleView = IptvUtils.createTextView(activity, subtitle, 12, Palette.textSecondary, false);
        if (compactLayout) {
            subtitleView.setMaxLines(2);
        } else {
            subtitleView.setSingleLine(true);
        }
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(subtitleView);
        // Only the exact text "ON" is drawn in the accent color; OFF, AUTO, ADD and every other
        // value use the primary text color.
        TextView value = IptvUtils.createTextView(activity, valueText, 12, valueText.equals("ON") ? Palette.accent : Palette.textPrimary, true);
        value.setGravity(Gravity.CENTER);
        value.setPaddingRelative(IptvUtils.dpToPx(activity, 12.0f), 0, IptvUtils.dpToPx(activity, 12.0f), 0);
        value.setBackground(createRoundedBackground(Palette.surfaceRaised, 10, 1, 0xFF354657));
        // The pill is 96 dp wide on compact screens and 132 dp on wide ones, always 40 dp tall;
        // only compact rows add a 12 dp gap before it, since there the subtitle can wrap up
        // against it.
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, compactLayout ? 96.0f : 132.0f), IptvUtils.dpToPx(activity, 40.0f));
        if (compactLayout) {
            valueParams.setMarginStart(IptvUtils.dpToPx(activity, 12.0f));
        }
        row.addView(value, valueParams);
        // Clicks go through ItemActionClickListener, which receives the row and the caller's
        // action rather than calling the action directly.
        row.setOnClickListener(new ItemActionClickListener(this, row, onClick, 1));
        row.setOnFocusChangeListener(new SettingsFocusListener(this, 0));
        // Rows added later leave defaultFocusView alone, so the first row of each rebuild keeps
        // the default focus.
        if (defaultFocusView == null) {
            defaultFocusView = row;
            row.setOnKeyListener(new FocusKeyListener(this, 0));
        }
    }

    /**
     * Opens the "nova_playback" preferences file on each call, so the playback tab always reads
     * the stored values.
     */
    public final SharedPreferences getPlaybackPrefs() {
        return activity.getSharedPreferences("nova_playback", Context.MODE_PRIVATE);
    }

    /**
     * Radius and stroke width are given in dp and converted with dpToPx. A stroke width of 0 or
     * less draws no border and ignores strokeColor, which is why callers pass 0 for both when no
     * border is wanted.
     */
    public final GradientDrawable createRoundedBackground(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(IptvUtils.dpToPx(activity, radius));
        if (strokeWidth > 0) {
            background.setStroke(IptvUtils.dpToPx(activity, strokeWidth), strokeColor);
        }
        return background;
    }
}
