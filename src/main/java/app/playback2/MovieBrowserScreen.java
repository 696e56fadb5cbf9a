/*
 * Builds the movies section as a category chip row over a poster grid, plus a details page for a
 * single movie. render resets player-related state, then either shows details or loads categories,
 * auto-selects one, and builds views. selectCategory picks a list source, fills
 * state.visibleChannels, and calls activity.reloadScreen. updateEmptyMessage recomputes
 * visibleMovies and the status text. AppState is shared with the rest of the app and carries
 * selection, loading flags, caches and executors. adapter and messageView exist only after render
 * has run, which is why updateEmptyMessage checks them for null.
 */
package app.playback2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActionTask;
import app.dispatch.SortComparator;
import app.activation.ConnectClickListener;
import tv.nova.player.MainActivity;

import static app.playback2.IptvUtils.createButton;
import static app.playback2.IptvUtils.createTextView;
import static app.playback2.IptvUtils.dpToPx;
import static app.playback2.IptvUtils.loadImage;
import static app.playback2.IptvUtils.roundedBackground;

public final class MovieBrowserScreen {
    public final MainActivity activity;
    /**
     * categories is rebuilt on every render. categoryCounts is filled only when
     * state.movieCategoryIds is empty.
     */
    public final AppState state;                    public final PlayerHost controller;public final ArrayList<String> categories = new ArrayList<String>();public final LinkedHashMap<String, Integer> categoryCounts = new LinkedHashMap<String, Integer>();
    /**
     * addSearchBox adds the search field only while this is true.
     */
    public boolean searchVisible = false;
    public MediaRowAdapter adapter;
    public View emptyView;
    public TextView messageView;
    public ImageView posterView;
    public View featuredPlayButton;
    /**
     * Once an entry is evicted, posterUrl and buildMetaLine fall back to the ChannelInfo's own fields
     * until the details are fetched again.
     */
    public final LruCache<String, JSONObject> detailsCache = new LruCache<String, JSONObject>(100);

    /**
     * While non-null, render shows this movie's details page instead of the grid.
     */
    public ChannelInfo selectedMovie = null;
    /**
     * One-shot flags: render copies both into its DeferredFocusTask and clears them before posting
     * it.
     */
    public boolean pendingFocusRestore = false;
    public boolean pendingScrollRestore = false;
    /**
     * Cleared and refilled in place by render and updateEmptyMessage, never replaced, so the same
     * list object stays reachable through this screen.
     */
    public final ArrayList<ChannelInfo> visibleMovies = new ArrayList<>();

    public MovieBrowserScreen(MainActivity activity, AppState state, PlayerHost controller) {
        this.activity = activity; this.state = state; this.controller = controller;
    }

    /**
     * Tries the keys in order and returns the first trimmed, non-empty value. The literal text
     * "null" counts as missing. With a null object or no match it returns "", so callers test
     * isEmpty instead of null.
     */
    public static String optFirstString(JSONObject obj, String... keys) {
        if (obj == null) {
            return "";
        }
        for (String key : keys) {
            String value = obj.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Builds the details subtitle from year, rating, runtime, language and genre, skipping each
     * part that is missing. With a null info object, only the ChannelInfo year and the detected
     * language can appear. Example: year 2019, rating "7.4", duration "1:30", genre "Drama" gives
     * "2019   ·   ★ 7.4   ·   1h 30m   ·   Drama", with the language inserted before the genre
     * when detected.
     */
    public static String buildMetaLine(ChannelInfo movie, JSONObject info) {
        ArrayList<String> parts = new ArrayList<String>();
        // A positive year on the ChannelInfo wins over anything in the details.
        int year = movie.year > 0 ? movie.year
                : TitleParser.parseYear(optFirstString(info, "releasedate", "release_date", "year"));
        if (year > 0) {
            parts.add(String.valueOf(year));
        }
        double rating = 0;
        // The rating falls back to rating_5based doubled, so "3.5" shows as "★ 7.0". A value that
        // fails to parse leaves rating at or below 0, and nothing is shown.
        try {
            String ratingText = optFirstString(info, "rating");
            rating = ratingText.isEmpty() ? 0 : Double.parseDouble(ratingText);
            if (rating <= 0) {
                String rating5Text = optFirstString(info, "rating_5based");
                rating = (rating5Text.isEmpty() ? 0 : Double.parseDouble(rating5Text)) * 2;
            }
        } catch (Exception ignored) {
        }
        if (rating > 0) {
            parts.add(String.format(Locale.US, "★ %.1f", rating));
        }
        long secs = 0;
        // Only the first two fields of a colon form are used: "01:30:00" gives 1×3600 + 30×60 =
        // 5400 s. A duration without a colon is ignored, and duration_secs or then
        // episode_run_time in minutes is used ("42" gives 2520 s).
        try {
            String duration = optFirstString(info, "duration");
            if (duration.contains(":")) {
                String[] hoursMinutes = duration.split(":");
                secs = Long.parseLong(hoursMinutes[0]) * 3600 + Long.parseLong(hoursMinutes[1]) * 60;
            } else {
                String durationSecs = optFirstString(info, "duration_secs");
                if (!durationSecs.isEmpty()) {
                    secs = Long.parseLong(durationSecs);
                } else if (!optFirstString(info, "episode_run_time").isEmpty()) {
                    secs = Long.parseLong(optFirstString(info, "episode_run_time")) * 60;
                }
            }
        } catch (Exception ignored) {
        }
        // Under 60 s nothing is added. 2700 s shows as "45m", and 5400 s as "1h 30m", with minutes
        // zero-padded.
        if (secs >= 60) {
            parts.add(secs >= 3600 ? String.format(Locale.US, "%dh %02dm", secs / 3600, secs % 3600 / 60) : (secs / 60) + "m");
        }
        String lang = TitleParser.detectLanguage(movie);
        if (!lang.isEmpty()) {
            parts.add(lang);
        }
        String genre = optFirstString(info, "genre");
        if (!genre.isEmpty()) {
            parts.add(genre);
        }
        return TextUtils.join("   ·   ", parts);
    }

    /**
     * Order: the first backdrop entry from cached details, then cover_big or movie_image, then the
     * ChannelInfo's logo. Before details arrive, or after eviction, this is always logo.
     */
    public final String posterUrl(ChannelInfo movie) {
        JSONObject info = detailsCache.get(movie.key);
        if (info != null) {
            JSONArray backdrop = info.optJSONArray("backdrop_path");
            // An array whose first entry is empty falls through to the cover fields rather than
            // returning "".
            if (backdrop != null && backdrop.length() > 0 && !backdrop.optString(0).isEmpty()) {
                return backdrop.optString(0);
            }
            String cover = optFirstString(info, "cover_big", "movie_image");
            if (!cover.isEmpty()) {
                return cover;
            }
        }
        return movie.logo;
    }

    /**
     * No-op while state.movieCategoriesFetched is set. If movieCategoryIds is already filled, it
     * only sets it and fetches nothing. Otherwise moviesLoading is set, which updateEmptyMessage
     * shows as "Loading movies…", and the fetch is queued on ioExecutor.
     */
    public final void loadCategories() {
        if (state.movieCategoriesFetched) {
            return;
        }
        if (!state.movieCategoryIds.isEmpty()) {
            state.movieCategoriesFetched = true;
            return;
        }
        state.moviesLoading = true;
        // Both views may be null when no screen currently owns them, so each is checked
        // separately.
        if (state.timeView != null) state.timeView.setText("LOADING");
        if (state.emptyView != null) state.emptyView.setText("Loading movie categories…");
        state.ioExecutor.execute(new ActionTask(this, state.server, state.username, state.password, 7));
    }

    /**
     * Returns a new empty list unless catalogSection is 2 and a category is pending. A null or blank
     * category is bucketed as "Uncategorized", the same label render() builds chips from, so a
     * chip and its filter always agree.
     */
    public final ArrayList<ChannelInfo> filterByCategory(List<ChannelInfo> source) {
        if (state.catalogSection != 2 || state.selectedMovieCategory == null || state.selectedMovieCategory.isEmpty()) {
            return new ArrayList<ChannelInfo>();
        }
        ArrayList<ChannelInfo> out = new ArrayList<ChannelInfo>();
        for (ChannelInfo movie : source) {
            String category = movie.group == null || movie.group.trim().isEmpty() ? "Uncategorized" : movie.group.trim();
            if (state.selectedMovieCategory.equals(category)) {
                out.add(movie);
            }
        }
        return out;
    }

    /**
     * On a cache hit, done runs synchronously on the calling thread. While state.isM3u is set
     * or server is null, nothing is queued and done never runs.
     */
    public final void loadDetailsThen(ChannelInfo movie, Runnable done) {
        if (detailsCache.get(movie.key) != null) {
            done.run();
            return;
        }
        if (state.isM3u || state.server == null) {
            return;
        }
        state.networkExecutor.execute(new MovieInfoLoader(this, state.server, state.username, state.password, movie, done));
    }

    /**
     * Returns early only when the category is already both pending and applied and nothing is
     * loading. Otherwise the list source is tried in order: moviesByCategory (used as is), then the
     * resultCache snapshot (shown at once, then refreshed), else a cleared list and a fresh fetch.
     */
    public final void selectCategory(String category) {
        if (category.equals(state.selectedMovieCategory) && category.equals(state.shownMovieCategory) && !state.moviesLoading) {
            return;
        }
        state.selectedMovieCategory = category;
        // Clearing filterKey stops a search typed in the previous category from hiding items in
        // the new one.
        state.filterKey = "";
        // render clears keepPlayerOnRebuild again before it releases the player.
        if (state.currentChannel != null && controller.livePlayback.player != null) {
            state.keepPlayerOnRebuild = true;
        }
        List<ChannelInfo> cached = state.moviesByCategory.get(category);
        // A moviesByCategory hit is shown as is, with no background refresh queued.
        if (cached != null) {
            state.visibleChannels.clear();
            state.visibleChannels.addAll(cached);
            state.shownMovieCategory = category;
            state.moviesLoading = false;
            state.moviesMessage = "";
            activity.reloadScreen();
            return;
        }
        // The stale snapshot is shown immediately. The background refresh is queued only when
        // movieCategoryIds knows a slug for the category.
        List<ChannelInfo> snapshot = state.resultCache.get(category);
        if (snapshot != null) {
            state.visibleChannels.clear();
            state.visibleChannels.addAll(snapshot);
            state.shownMovieCategory = category;
            state.moviesLoading = false;
            state.moviesMessage = "";
            activity.reloadScreen();
            String slug = state.movieCategoryIds.get(category);
            if (slug != null) {
                state.ioExecutor.execute(new CategoryContentLoadTask(this, slug, category, state.server, state.username, state.password, true, 1));
            }
            return;
        }
        // If the category is already the shown one (still loading, or no cached list), the list is
        // kept and no new fetch is queued; only the screen reloads. The last boolean passed to
        // CategoryContentLoadTask is false here and true for the snapshot refresh above.
        if (!category.equals(state.shownMovieCategory)) {
            state.visibleChannels.clear();
            state.moviesLoading = true;
            state.moviesMessage = "";
            String slug = state.movieCategoryIds.get(category);
            if (slug != null) {
                state.ioExecutor.execute(new CategoryContentLoadTask(this, slug, category, state.server, state.username, state.password, false, 1));
            }
        }
        activity.reloadScreen();
    }

    /**
     * Rebuilds visibleMovies with the same filters render() uses and refreshes the adapter. Message
     * priority: loading, then the moviesMessage text, then an empty-state text. An empty message
     * hides the view.
     */
    public final void updateEmptyMessage() {
        visibleMovies.clear();
        // buildList output passes through filterByCategory first, which yields nothing unless
        // catalogSection is 2. Then the search filterKey is applied.
        visibleMovies.addAll(AppState.filterChannels(state.filterKey, filterByCategory(activity.catalogScreen.buildList())));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (messageView != null) {
            // Example: not loading, no message, nothing left, and filterKey "abc" gives "No
            // matching titles found.". The same case with an empty filterKey gives "No movies in
            // this category.".
            String text = state.moviesLoading ? "Loading movies…" : !state.moviesMessage.isEmpty() ? state.moviesMessage : visibleMovies.isEmpty() ? state.filterKey.isEmpty() ? "No movies in this category." : "No matching titles found." : "";
            messageView.setText(text);
            messageView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    void addSearchBox(LinearLayout root) {
        if (!searchVisible) {
            return;
        }
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(Palette.textPrimary);
        search.setHintTextColor(Palette.textSecondary);
        search.setHint("Search movies in this category");
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setPaddingRelative(dpToPx(activity, 16), 0, dpToPx(activity, 16), 0);
        search.setBackground(roundedBackground(Palette.surface, dpToPx(activity, 12), dpToPx(activity, 1), Color.rgb(35, 52, 65)));
        // The watcher is attached after setText, so restoring the saved filterKey does not itself
        // trigger a text-change callback.
        search.setText(state.filterKey);
        search.addTextChangedListener(new FieldWatcher(this, 3));
        // Publishing the field in state.searchField makes it reachable outside this class. render
        // nulls it first, so it stays null when the box is hidden.
        state.searchField = search;
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 40));
        searchLp.topMargin = dpToPx(activity, 6);
        root.addView(search, searchLp);
    }

    /**
     * Always sets pageIndex 3 and tears down the player views and adapters held in AppState before
     * anything else. This holds even when it goes on to show details or to hand off to
     * selectCategory.
     */
    public final void render() {
        state.pageIndex = 3;
        state.keepPlayerOnRebuild = false;
        controller.releasePlayer();
        state.playerView = null;
        state.infoView = null;
        state.listContainer = null;
        state.gridAdapter = null;
        state.listAdapter = null;
        if (selectedMovie != null) {
            showDetails(selectedMovie);
            return;
        }
        // Categories are fetched only when not fetched yet and not already loading.
        if (!state.movieCategoriesFetched && !state.moviesLoading) {
            loadCategories();
        }
        categories.clear();
        LinkedHashMap<String, String> cache = state.movieCategoryIds;
        // Categories come from movieCategoryIds keys when present. Otherwise they are derived from
        // visibleChannels, with counts kept per name in categoryCounts.
        if (!cache.isEmpty()) {
            // Server-provided category names take priority. Derived names use the same trim and
            // "Uncategorized" rule as filterByCategory, so each chip matches its filter.
            categories.addAll(cache.keySet());
        } else {
            categoryCounts.clear();
            for (ChannelInfo movie : state.visibleChannels) {
                String category = movie.group == null || movie.group.trim().isEmpty() ? "Uncategorized" : movie.group.trim();
                categoryCounts.put(category, categoryCounts.containsKey(category) ? categoryCounts.get(category) + 1 : 1);
            }
            categories.addAll(categoryCounts.keySet());
        }
        Collections.sort(categories, new SortComparator(18));
        // With no category chosen yet, prefer an English one, else the first.
        if (state.selectedMovieCategory.isEmpty() && !categories.isEmpty() && state.moviesMessage.isEmpty()) {
            String autoPick = categories.get(0);
            for (String c : categories) {
                if (c.toLowerCase(Locale.ROOT).contains("english")) {
                    autoPick = c;
                    break;
                }
            }
            selectCategory(autoPick);
            return;
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPaddingRelative(dpToPx(activity, 32), dpToPx(activity, 14), dpToPx(activity, 32), dpToPx(activity, 8));
        root.setBackgroundColor(Palette.background);

        LinearLayout topBar = new LinearLayout(activity);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = createTextView(activity, "NOVA", 18, Palette.background, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(roundedBackground(Palette.accent, dpToPx(activity, 10), 0, 0));
        topBar.addView(logo, new LinearLayout.LayoutParams(dpToPx(activity, 78), dpToPx(activity, 34)));
        // Top navigation pills; only "Movies" gets the accent color and the filled background.
        for (String label : new String[]{"Home", "Live TV", "Movies", "Series", "Favorites", "Search", "Settings"}) {
            boolean active = label.equals("Movies");
            TextView pill = createTextView(activity, label, 14, active ? Palette.accent : Palette.textPrimary, true);
            pill.setGravity(Gravity.CENTER);
            pill.setPaddingRelative(dpToPx(activity, 14), 0, dpToPx(activity, 14), 0);
            pill.setFocusable(true);
            pill.setClickable(true);
            pill.setBackground(active ? roundedBackground(Color.rgb(18, 38, 48), dpToPx(activity, 17), 0, 0) : null);
            pill.setOnFocusChangeListener(new FocusStyler(activity, active, 2));
            pill.setOnClickListener(new ItemClickListener(activity, label, 14));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(activity, 34));
            // "Home" gets a wider start margin (22 dp instead of 6) to set the pills apart from
            // the logo.
            lp.setMarginStart(dpToPx(activity, label.equals("Home") ? 22 : 6));
            topBar.addView(pill, lp);
        }
        root.addView(topBar);

        TextView initialFocus = null;
        if (!categories.isEmpty()) {
            HorizontalScrollView groupScroll = new HorizontalScrollView(activity);
            groupScroll.setHorizontalScrollBarEnabled(false);
            groupScroll.setClipToPadding(false);
            LinearLayout chips = new LinearLayout(activity);
            chips.setOrientation(LinearLayout.HORIZONTAL);
            int chipPad = dpToPx(activity, 4);
            chips.setPaddingRelative(chipPad, chipPad, chipPad, chipPad);
            for (String group : categories) {
                // The chip matching the selected category is drawn active and kept as initialFocus
                // for DeferredFocusTask.
                boolean active = group.equals(state.selectedMovieCategory);
                TextView chip = createTextView(activity, group, 13, active ? Palette.background : Palette.textPrimary, true);
                chip.setGravity(Gravity.CENTER);
                chip.setSingleLine(true);
                chip.setPaddingRelative(dpToPx(activity, 16), 0, dpToPx(activity, 16), 0);
                chip.setFocusable(true);
                chip.setClickable(true);
                chip.setBackground(roundedBackground(active ? Palette.accent : Palette.surface, dpToPx(activity, 17), dpToPx(activity, 1), Color.rgb(35, 52, 65)));
                chip.setOnFocusChangeListener(new FocusStyler(this, active, 0));
                if (active) {
                    initialFocus = chip;
                }
                chip.setOnClickListener(new ItemClickListener(this, group, 11));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(activity, 34));
                lp.setMarginEnd(dpToPx(activity, 8));
                chips.addView(chip, lp);
            }
            groupScroll.addView(chips);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPx(activity, 8);
            root.addView(groupScroll, lp);
        }
        state.searchField = null;
        addSearchBox(root);

        // Example: a 1920 px wide screen at density 2 is 960 dp, so 6 columns. itemWidth = (1920 −
        // 128) / 6 − 28 = 298 − 28 = 270 px, and itemHeight = 405 px (2:3 poster). The 64 dp
        // subtracted matches the root's 32 dp start and end padding.
        int columns = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density >= 900 ? 6 : 5;
        int gap = dpToPx(activity, 14);
        int itemWidth = (activity.getResources().getDisplayMetrics().widthPixels - dpToPx(activity, 64)) / columns - gap;
        int itemHeight = itemWidth * 3 / 2;
        visibleMovies.clear();
        visibleMovies.addAll(AppState.filterChannels(state.filterKey, filterByCategory(activity.catalogScreen.buildList())));
        emptyView = null;
        posterView = null;
        RecyclerView grid = new RecyclerView(activity, null);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, columns);
        gridLayoutManager.setSpanSizeLookup(new HeaderSpanLookup(this, columns));
        grid.setLayoutManager(gridLayoutManager);
        grid.setClipToPadding(false);
        grid.setClipChildren(false);
        grid.setPaddingRelative(0, dpToPx(activity, 8), 0, dpToPx(activity, 24));
        grid.setItemViewCacheSize(12);
        adapter = new MediaRowAdapter(this, itemWidth, itemHeight);
        grid.setAdapter(adapter);
        FrameLayout contentHolder = new FrameLayout(activity);
        contentHolder.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        messageView = createTextView(activity, "", 17, Palette.textSecondary, false);
        messageView.setGravity(Gravity.CENTER);
        contentHolder.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after adapter and messageView exist, so it refreshes both and sets the message
        // visibility for the fresh grid.
        updateEmptyMessage();
        root.addView(contentHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        activity.setContentView(root);
        // The flags are read and cleared before posting, so a later render starts without them.
        // The 150 ms delay lets the new layout settle before focus or scroll is applied.
        boolean scrollToCategories = pendingScrollRestore;
        boolean keepCategoryFocus = pendingFocusRestore;
        pendingFocusRestore = false;
        pendingScrollRestore = false;
        grid.postDelayed(new DeferredFocusTask(this, scrollToCategories, keepCategoryFocus, initialFocus, grid), 150);
    }

    /**
     * Builds the details page for one movie. The meta line uses cached details if present. Poster
     * and backdrop both load from the ChannelInfo's logo, not posterUrl.
     */
    public final void showDetails(ChannelInfo movie) {
        // pageIndex is the same value render uses, so the details page counts as part of the
        // movies section.
        state.pageIndex = 3;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Palette.background);
        ImageView background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(activity);
        // The scrim fades from nearly opaque on the left, behind the text, to mostly transparent
        // on the right, so the backdrop shows through there.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.argb(250, 8, 14, 22), Color.argb(215, 8, 14, 22), Color.argb(90, 8, 14, 22)}));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPaddingRelative(dpToPx(activity, 56), dpToPx(activity, 30), dpToPx(activity, 56), dpToPx(activity, 30));

        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(Palette.surfaceRaised);
        int radius = dpToPx(activity, 14);
        // The outline plus clipToOutline rounds the poster's corners to 14 dp.
        poster.setOutlineProvider(new RoundedOutline(radius));
        poster.setClipToOutline(true);
        content.addView(poster, new LinearLayout.LayoutParams(dpToPx(activity, 180), dpToPx(activity, 270)));

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        boxLp.setMarginStart(dpToPx(activity, 34));
        content.addView(box, boxLp);

        TextView title = createTextView(activity, TitleParser.cleanTitle(movie.name), 30, Palette.textPrimary, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(title);

        // The details may not be cached yet, in which case the line shows only the year and
        // language from the ChannelInfo.
        TextView meta = createTextView(activity, buildMetaLine(movie, detailsCache.get(movie.key)), 15, Palette.accent, true);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metaLp.topMargin = dpToPx(activity, 8);
        box.addView(meta, metaLp);

        // The overview starts empty. It is handed, with meta and background, to the task given to
        // loadDetailsThen, and stays empty whenever that task never runs.
        TextView overview = createTextView(activity, "", 15, Color.rgb(210, 220, 230), false);
        overview.setGravity(Gravity.TOP);
        overview.setMaxLines(6);
        overview.setEllipsize(TextUtils.TruncateAt.END);
        overview.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams overviewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overviewLp.topMargin = dpToPx(activity, 14);
        box.addView(overview, overviewLp);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        View play = createButton(activity, "▶  PLAY", true);
        // The favorite label reflects membership of movie.key in state.favorites.
        boolean isSaved = state.favorites.contains(movie.key);
        TextView favBtn = createButton(activity, isSaved ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES", false);
        View back = createButton(activity, "BACK", false);
        buttons.addView(play, new LinearLayout.LayoutParams(dpToPx(activity, 150), dpToPx(activity, 46)));
        LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(dpToPx(activity, 220), dpToPx(activity, 46));
        favLp.setMarginStart(dpToPx(activity, 12));
        buttons.addView(favBtn, favLp);
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(dpToPx(activity, 110), dpToPx(activity, 46));
        backLp.setMarginStart(dpToPx(activity, 12));
        buttons.addView(back, backLp);
        LinearLayout.LayoutParams btnsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnsLp.topMargin = dpToPx(activity, 24);
        box.addView(buttons, btnsLp);

        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The favorites button is stored in state.infoView, which render clears again when
        // returning to the grid.
        state.infoView = favBtn;
        play.setOnClickListener(new ClickHandler(this, movie, 3));
        favBtn.setOnClickListener(new ClickHandler(this, movie, 4));
        back.setOnClickListener(new ConnectClickListener(this, 8));

        String logoUrl = movie.logo;
        // With a null or empty logo, neither poster nor background loads an image, and the poster
        // keeps its surfaceRaised color.
        if (logoUrl != null && !logoUrl.isEmpty()) {
            loadImage(activity, poster, logoUrl);
            loadImage(activity, background, logoUrl);
        }
        // Fetches the details if they are not cached yet, then runs the callback.
        loadDetailsThen(movie, new BackgroundTask(this, movie, overview, meta, background, 4));

        // Alpha is set to 0 before the view is attached, so the page fades in over 220 ms instead
        // of appearing at once.
        root.setAlpha(0f);
        activity.setContentView(root);
        root.animate().alpha(1f).setDuration(220).start();
        // Focus starts on PLAY so remote D-pad input lands on the main action.
        play.requestFocus();
    }

}
