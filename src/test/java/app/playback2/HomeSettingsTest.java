package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;
import tv.nova.player.MainActivity;

/**
 * Home tabs, favourites, watch history and settings. The licence gate stays shut: each test runs
 * the start-up task the gate would run, logs in to an Xtream-like server on 127.0.0.1 through the
 * login screen, and then works the home screen and the settings panel through their own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
    private HttpServer server;
    private String base;
    /**
     * Holds "path?query" strings. requestsTo locks it while streaming, because a synchronized list
     * does not lock iteration by itself.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by the test thread and read on the server thread. Any value other than 200 turns the
     * movie-category reply into a 404.
     */
    private volatile int vodStatus = 200;
    private MainActivity activity;
    private HomeScreen home;

    @Before
    public void setUp() throws Exception {
        // Installed before any activity is built.
        AndroidKeyStoreStandIn.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("nova.sports.api", base + "/sports");
        System.setProperty("nova.extraguides.api", base + "/extra/");
        // Each test starts signed in. The tests treat pageIndex 2 as the home screen and 4 as the
        // settings panel.
        activity = start();
        connect();
        home = activity.homeScreen;
    }

    /** Signs in on the login screen; a successful login opens the home screen. */
    private void connect() throws InterruptedException {
        LoginScreen login = activity.loginScreen;
        // Builds the login widgets, so the fields and the button below exist.
        login.buildLoginLayout();
        login.serverField.setText(base);
        login.usernameField.setText("bob");
        login.passwordField.setText("pw");
        login.connectButton.performClick();
        // Waits until the home page is up and the live categories have been filled.
        waitFor(() -> activity.state.pageIndex == 2 && !activity.state.liveChannelsByCategory.isEmpty());
    }

    @After
    public void tearDown() {
        ThemeUtils.applyTheme("Nova");
        server.stop(0);
    }

    /** A new activity and the start-up task the licence gate runs once it opens. */
    private static MainActivity start() {
        MainActivity created = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the start-up task at once on the test thread rather than scheduling it.
        new RefreshTask(created, 2).run();
        return created;
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // String.valueOf turns a missing query into "null", which never contains "action=".
        String query = String.valueOf(ex.getRequestURI().getQuery());
        requests.add(path + "?" + query);
        String body = null;
        if (path.equals("/player_api.php")) {
            // A request with no action is the login and gets an active account. Each action then
            // gets its own JSON list. Movie categories get no body, and so a 404, when vodStatus
            // is not 200.
            if (!query.contains("action=")) body = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"4102444800\"}}";
            else if (query.contains("action=get_live_categories"))
                body = "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Kids\"}]";
            else if (query.contains("action=get_live_streams"))
                body = "[{\"stream_id\":101,\"name\":\"UK: BBC One\",\"category_id\":\"1\"},{\"stream_id\":102,\"name\":\"UK: Cartoons\",\"category_id\":\"2\"}]";
            else if (query.contains("action=get_vod_categories"))
                body = vodStatus != 200 ? null : "[{\"category_id\":\"10\",\"category_name\":\"Action\"}]";
            else if (query.contains("action=get_vod_streams"))
                body = "[{\"stream_id\":55,\"name\":\"Heat\",\"category_id\":\"10\",\"container_extension\":\"mkv\"},"
                        + "{\"stream_id\":56,\"name\":\"Ronin\",\"category_id\":\"10\"}]";
        } else if (path.equals("/xmltv.php")) {
            // An empty guide, so guide loading succeeds without adding programmes.
            body = "<tv></tv>";
        } else if (path.equals("/sports")) {
            body = "{\"events\":null}";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // Both an unknown path and an empty body reply with -1, which means no response body.
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 20 ms of looper time plus 20 ms of real sleep, so about 16 seconds
        // at most.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle lets posted UI updates land before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs pending layout passes, so RecyclerViews create their rows. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View find(View view, Predicate<View> match) {
        // Hidden views and their whole subtrees are skipped, so lookups only see what is on
        // screen.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        // Searches children depth first in order. A view that is not a ViewGroup ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static Predicate<View> showing(String text) {
        // A null content description becomes "null", which the texts looked up never equal.
        // contentEquals compares a styled TextView text by its characters.
        return v -> text.contentEquals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    /** The first shown view whose text or content description is {@code text}, or null. */
    private View shown(String text) {
        return find(activity.getWindow().getDecorView(), showing(text));
    }

    private boolean shows(String text) {
        return shown(text) != null;
    }

    /** Clicks the nearest view holding a click listener around the view showing {@code text}. */
    private void click(String text) {
        View view = shown(text);
        assertNotNull("no view " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    private void longPress(String text) {
        // find tests a view before its children, so this returns the outermost long-clickable view
        // whose shown subtree holds the text.
        View card = find(activity.getWindow().getDecorView(), v -> v.isLongClickable() && find(v, showing(text)) != null);
        assertTrue(card.performLongClick());
        settle();
    }

    private ChannelInfo channel(String name) {
        // Needs an exact name match among the state's unique channels.
        for (ChannelInfo c : SportsHelper.uniqueChannels(activity.state)) if (c.name.equals(name)) return c;
        throw new AssertionError(name);
    }

    private static void waitForHistoryWrites() throws Exception {
        // Waits up to 10 seconds for an empty task on the history executor. The tests use this as
        // a sign that earlier queued history writes are done.
        HistoryStore.IO_EXECUTOR.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void homeBuildsItsTabsAndEachTabShowsItsContent() throws Exception {
        LinearLayout bar = home.tabBar;
        String[] tabs = {"Channels", "Movies", "Favorites", "History", "Settings"};
        // Five tab buttons, in this order, identified by content description.
        assertEquals(tabs.length, bar.getChildCount());
        for (int i = 0; i < tabs.length; i++) assertEquals(tabs[i], bar.getChildAt(i).getContentDescription());
        // The tests count the Channels tab as 2 and Movies as 3.
        assertEquals(2, home.selectedTab);
        // The Channels tab lists the first category; its chip row offers both.
        assertTrue(shows("UK: BBC One") && shows("Kids") && !shows("UK: Cartoons"));
        click("Kids");
        assertTrue(shows("UK: Cartoons") && !shows("UK: BBC One"));

        click("Movies");
        // Movies come from the server, so this waits for the list to fill.
        waitFor(() -> shows("Heat"));
        assertEquals(3, home.selectedTab);
        click("Favorites");
        assertTrue(shows("No favorites yet. Tap ☆ on any channel to pin it here."));
        click("History");
        assertTrue(shows("WATCH HISTORY (0)"));
        click("Settings");
        assertTrue(shows("THEME PACK"));
        // Back on another tab returns to Channels.
        activity.onBackPressed();
        assertEquals(2, home.selectedTab);
        settle();
        // A row tap plays the channel full screen and remembers it.
        click("UK: Cartoons");
        assertTrue(activity.playerOverlay.isActive);
        assertEquals(channel("UK: Cartoons").key, activity.state.currentChannel.key);
        // The played channel's key is also saved as last_live_key.
        assertEquals(activity.state.currentChannel.key, activity.getSharedPreferences("nova_mobile", 0).getString("last_live_key", ""));
        activity.onBackPressed();
        settle();
        assertFalse(activity.playerOverlay.isActive);
        assertTrue(shows("UK: Cartoons"));
    }

    @Test
    public void categoryPickerAndSearchFilterTheChannelsTab() {
        settle();
        click("Category News. Choose a category");
        // Item 0 of the category dialog is "All".
        choose(0);
        assertEquals("All", home.selectedCategory);
        assertTrue(shows("UK: BBC One") && shows("UK: Cartoons"));
        click("Search");
        // "cart" must match "UK: Cartoons", so the filter is a substring match that ignores case.
        home.searchBox.setText("cart");
        settle();
        assertTrue(shows("UK: Cartoons") && !shows("UK: BBC One"));
        // Back first closes the search.
        activity.onBackPressed();
        settle();
        assertFalse(home.searchVisible);
        assertTrue(shows("UK: BBC One") && shows("UK: Cartoons"));
    }

    @Test
    public void moviesTabSaysSoWhenTheMovieCatalogCannotLoad() throws Exception {
        vodStatus = 500;
        // Signs in again with the failing status before Movies is opened.
        connect();
        click("Movies");
        waitFor(() -> shows("Could not load movie categories. Open Movies again to retry."));
        // The failure does not start another load until Movies is opened again.
        long tries = requestsTo("/player_api.php?username=bob&password=pw&action=get_vod_categories");
        Thread.sleep(300);
        settle();
        // The count is unchanged after 300 ms and a settle, so the failure does not retry on its
        // own.
        assertEquals(tries, requestsTo("/player_api.php?username=bob&password=pw&action=get_vod_categories"));
        vodStatus = 200;
        click("Movies");
        waitFor(() -> shows("Heat"));
    }

    @Test
    public void starInTheHomeListTogglesAFavouriteThatPersists() throws Exception {
        ChannelInfo bbc = channel("UK: BBC One");
        settle();
        // The first ☆ shown belongs to UK: BBC One, the only channel in News.
        click("☆");
        assertTrue(activity.state.favorites.contains(bbc.key));
        assertTrue(activity.getSharedPreferences("nova_library", 0).getStringSet("favorites", null).contains(bbc.key));
        assertTrue(shows("★"));
        click("Favorites");
        assertTrue(shows("UK: BBC One") && !shows("UK: Cartoons"));
        // A new start reads the favourite back.
        assertTrue(start().state.favorites.contains(bbc.key));
        // Unstarring on the Favorites tab empties it.
        click("★");
        assertFalse(activity.state.favorites.contains(bbc.key));
        assertTrue(shows("No favorites yet. Tap ☆ on any channel to pin it here."));
        assertFalse(activity.getSharedPreferences("nova_library", 0).getStringSet("favorites", null).contains(bbc.key));
    }

    @Test
    public void longPressOnTheTvChannelGridTogglesAFavourite() throws Exception {
        ChannelInfo bbc = channel("UK: BBC One");
        // Opens the TV live-channel screen, where grid labels carry a zero-padded number and three
        // spaces.
        activity.openCategory(1);
        activity.liveChannelScreen.selectCategory("News");
        waitFor(() -> shows("01   UK: BBC One"));
        longPress("01   UK: BBC One");
        assertTrue(activity.state.favorites.contains(bbc.key));
        // The TV favourites category lists it; a long press there removes it.
        activity.liveChannelScreen.selectCategory("★ FAVORITES");
        // Favourited entries in the TV grid end with two spaces and a star.
        waitFor(() -> shows("01   UK: BBC One  ★"));
        longPress("01   UK: BBC One  ★");
        assertFalse(activity.state.favorites.contains(bbc.key));
        assertFalse(activity.getSharedPreferences("nova_library", 0).getStringSet("favorites", null).contains(bbc.key));
    }

    @Test
    public void longPressOnATvMoviePosterTogglesAFavourite() throws Exception {
        activity.openCategory(2);
        // The first movie is the featured banner; the next ones are poster cards.
        waitFor(() -> shows("Ronin"));
        // Heat is the featured banner, so Ronin is the first poster card that can be long-pressed.
        longPress("Ronin");
        // A favourited poster's label gains a "★ " prefix.
        assertTrue(shows("★ Ronin"));
        assertEquals(1, activity.state.favorites.size());
        longPress("★ Ronin");
        assertTrue(shows("Ronin") && activity.state.favorites.isEmpty());
    }

    @Test
    public void aMovieWatchedInVlcIsRecordedWithItsPositionAndResumes() throws Exception {
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        // A package with VLC's name makes VLC count as installed on the shadow package manager.
        shadowOf(activity.getPackageManager()).installPackage(vlc);
        click("Settings");
        click("VLC");
        // Choosing VLC stores video_player as 1, which is the same item index that the Video
        // Player dialog uses later.
        assertEquals(1, activity.getSharedPreferences("nova_playback", 0).getInt("video_player", 0));
        assertTrue(shows("✓ VLC"));
        click("Movies");
        waitFor(() -> shows("Heat"));
        click("Heat");
        Intent launch = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.videolan.vlc", launch.getComponent().getPackageName());
        // The movie URL is built as base/movie/user/password/stream_id, with the extension taken
        // from container_extension.
        assertEquals(base + "/movie/bob/pw/55.mkv", launch.getDataString());
        assertTrue(launch.getBooleanExtra("from_start", false));

        HistoryStore history = activity.playerHost.positionStore;
        // The newest history entry sits at index 0.
        HistoryEntry entry = (HistoryEntry) history.entries.get(0);
        assertEquals("Heat", entry.name);
        assertTrue(entry.vod);
        assertEquals(activity.getSharedPreferences("nova_services", 0).getString("last_service", ""), entry.source);
        // VLC hands back where it stopped.
        activity.onActivityResult(4207, -1, new Intent().putExtra("extra_position", 120_000L).putExtra("extra_duration", 3_600_000L));
        assertEquals(120_000L, entry.position);

        activity.onBackPressed();
        click("History");
        assertTrue(shows("WATCH HISTORY (1)"));
        click("Heat");
        Intent resume = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(120_000L, resume.getLongExtra("position", 0));
        // Resuming passes the saved position and clears from_start.
        assertFalse(resume.getBooleanExtra("from_start", true));
        // The stored history reads back the same entry.
        waitForHistoryWrites();
        // A second store on the same preferences proves the entry was persisted, extension
        // included.
        HistoryEntry stored = new HistoryStore(activity.getSharedPreferences("nova_history", 0)).findEntry(entry.key);
        assertEquals(120_000L, stored.position);
        assertEquals("mkv", stored.extension);
    }

    @Test
    public void firstFrameOfTheCurrentLiveChannelRecordsItInHistory() {
        PlayerHost player = activity.playerHost;
        ChannelInfo bbc = channel("UK: BBC One");
        player.play(bbc);
        // The listener PlayerHost.play adds to the player, as the player calls it.
        new PlaybackErrorListener(player, bbc, false, player.livePlayback.player).onRenderedFirstFrame();
        HistoryEntry entry = player.positionStore.findEntry(bbc.key);
        assertEquals("UK: BBC One", entry.name);
        assertFalse(entry.vod);
        assertEquals(activity.getSharedPreferences("nova_services", 0).getString("last_service", ""), entry.source);
        // A frame of a channel that is no longer current records nothing.
        ChannelInfo kids = channel("UK: Cartoons");
        new PlaybackErrorListener(player, kids, false, player.livePlayback.player).onRenderedFirstFrame();
        // UK: Cartoons is not the current channel, so its frame is not recorded.
        assertNull(player.positionStore.findEntry(kids.key));
        player.releasePlayer();
    }

    @Test
    public void historyKeepsSixtyNewestFirstAndItsResumeRules() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("nova_history", 0);
        String service = activity.getSharedPreferences("nova_services", 0).getString("last_service", "");
        HistoryStore store = new HistoryStore(prefs);
        // 61 records leave 60 entries: movie:60 is first and movie:0 is dropped.
        for (int i = 0; i < 61; i++) store.record("movie:" + i, "M" + i, base + "/movie/bob/pw/" + i + ".mp4", service, "", "", true);
        assertEquals(60, store.entries.size());
        assertEquals("movie:60", ((HistoryEntry) store.entries.get(0)).key);
        assertNull(store.findEntry("movie:0"));
        // 600,000 ms is 10 minutes into the 60-minute movie.
        store.updateProgress(600_000L, 3_600_000L, "movie:5");
        // Under 5 s of change is not saved; the last 30 s count as finished; live items are not tracked.
        store.updateProgress(603_000L, 3_600_000L, "movie:5");
        assertEquals(600_000L, store.findEntry("movie:5").position);
        // Recording an existing key moves it to the front and keeps its position.
        store.record("movie:5", "M5", base + "/movie/bob/pw/5.mp4", service, "", "", true);
        assertEquals("movie:5", ((HistoryEntry) store.entries.get(0)).key);
        assertEquals(600_000L, store.findEntry("movie:5").position);
        // 3,580,000 ms is 20 seconds before the end, inside the last 30 seconds, so the position
        // resets to 0.
        store.updateProgress(3_580_000L, 3_600_000L, "movie:5");
        assertEquals(0L, store.findEntry("movie:5").position);
        store.record("live:1", "News", base + "/live/bob/pw/1.ts", service, "", "", false);
        store.updateProgress(600_000L, 3_600_000L, "live:1");
        assertEquals(0L, store.findEntry("live:1").position);
        // An entry whose service is not a saved service.
        store.record("movie:gone", "Old", base + "/movie/x/y/9.mp4", "removed-service", "", "", true);
        waitForHistoryWrites();
        // At start-up entries of a service no longer saved are dropped; the others stay in order.
        HistoryStore restarted = start().playerHost.positionStore;
        assertNull(restarted.findEntry("movie:gone"));
        assertEquals(59, restarted.entries.size());
        assertEquals("live:1", ((HistoryEntry) restarted.entries.get(0)).key);
        assertEquals("movie:5", ((HistoryEntry) restarted.entries.get(1)).key);

        // Stored data that cannot be read leaves the store empty and is never overwritten.
        for (String corrupt : new String[] {"enc1:AAAA", "not json"}) {
            prefs.edit().putString("history", corrupt).commit();
            HistoryStore broken = new HistoryStore(prefs);
            assertTrue(broken.entries.isEmpty());
            broken.record("movie:1", "M1", base + "/movie/bob/pw/1.mp4", service, "", "", true);
            waitForHistoryWrites();
            // After a record, the unreadable stored value is still exactly as it was.
            assertEquals(corrupt, prefs.getString("history", ""));
        }
    }

    @Test
    public void themeButtonStoresTheThemeThatTheNextStartApplies() {
        click("Settings");
        click("Ocean");
        assertEquals("Ocean", activity.getSharedPreferences("nova_mobile", 0).getString("mobile_theme", ""));
        // The Ocean accent is applied at once, as well as stored.
        assertEquals(android.graphics.Color.parseColor("#55C7F2"), ThemeUtils.accent);
        assertTrue(shows("✓ Ocean"));
        ThemeUtils.applyTheme("Nova");
        start();
        // After a reset to Nova, a new start applies the stored Ocean accent again.
        assertEquals(android.graphics.Color.parseColor("#55C7F2"), ThemeUtils.accent);
    }

    /** Opens the settings panel the way the home screen's button does. */
    private boolean openSettingsPanel() {
        click("Settings");
        click("Services & playback settings");
        assertEquals(4, activity.state.pageIndex);
        // Narrower than 600 dp counts as compact, where some settings tab labels are shorter.
        return activity.getResources().getConfiguration().screenWidthDp < 600;
    }

    private void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks an item in the latest dialog shown.
        shadowOf(dialog).clickOnItem(item);
        settle();
    }

    @Test
    public void settingsPanelBuildsItsTabsAndEachTabRebuildsItsPage() {
        boolean compact = openSettingsPanel();
        assertTrue(shows("+ ADD SERVICE") && shows("CONNECT"));
        click("Playback");
        assertTrue(shows("Playback Smoothness") && !shows("+ ADD SERVICE"));
        // The tab label depends on the screen width, as returned by openSettingsPanel.
        click(compact ? "Guide" : "TV Guide");
        assertTrue(shows("Provider Guide") && !shows("Playback Smoothness"));
        click(compact ? "Services" : "Saved Services");
        assertTrue(shows("+ ADD SERVICE"));
        // Back returns to the home screen it was opened from.
        activity.onBackPressed();
        // Back returns to the home screen the panel was opened from.
        assertEquals(2, activity.state.pageIndex);
        assertTrue(shows("THEME PACK"));
        // On the login screen the header's gear opens the panel; its logo goes home.
        activity.loginScreen.buildLoginLayout();
        // The gear is found by its view type, since it shows no text.
        find(activity.getWindow().getDecorView(), v -> v instanceof GearView).performClick();
        assertEquals(4, activity.state.pageIndex);
        click("NOVA");
        assertEquals(2, activity.state.pageIndex);
    }

    @Test
    public void playbackSettingsWriteTheirKeysAndThePlayerReadsThem() {
        openSettingsPanel();
        click("Playback");
        SharedPreferences prefs = activity.getSharedPreferences("nova_playback", 0);
        click("Video Player");
        choose(1);
        assertEquals(1, prefs.getInt("video_player", 0));
        assertTrue(shows("VLC"));
        click("Playback Smoothness");
        choose(0);
        assertEquals(0, prefs.getInt("smoothness_profile", 3));
        assertTrue(shows("LOW"));
        click("Adaptive Stream Quality");
        choose(2);
        assertEquals(2, prefs.getInt("quality_override", 0));
        assertTrue(shows("720P MAX"));
        // The player: VLC is chosen but missing, so the built-in player plays with the Low buffer
        // preset and a 720p cap for the HLS stream.
        PlayerHost player = activity.playerHost;
        // A channel that has both an HLS and a TS URL, so the Prefer HLS setting decides which one
        // plays.
        ChannelInfo both = new ChannelInfo("X", base + "/x.m3u8", "live:x", "", "", base + "/x.m3u8", base + "/x.ts", "", "", "");
        player.play(both);
        // VLC is chosen but not installed in this test, so the built-in player plays instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VLC is not installed"));
        assertEquals(0, player.livePlayback.smoothnessProfile);
        assertEquals(720, player.livePlayback.player.getTrackSelectionParameters().maxVideoHeight);
        click("Playback Smoothness");
        choose(3);
        assertTrue(shows("AUTO"));
        player.play(channel("UK: BBC One"));
        // After choosing Auto, the next play is expected to use profile 1.
        assertEquals(1, player.livePlayback.smoothnessProfile);
        click("Prefer HLS Streams");
        // Prefer HLS defaults to on, so one click turns it off and resolveUrl returns the TS URL.
        assertFalse(prefs.getBoolean("prefer_hls", true));
        assertEquals(base + "/x.ts", player.resolveUrl(both));
        click("Player Debug Overlay");
        assertTrue(prefs.getBoolean("debug_overlay", false));
        player.addDebugOverlay(new FrameLayout(activity));
        // With the debug setting on, the overlay added to the frame is visible.
        assertEquals(View.VISIBLE, player.debugOverlay.getVisibility());
        player.releasePlayer();
    }

    private long requestsTo(String prefix) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    @Test
    public void guideSettingsWriteTheirKeysAndTheGuideReloadReadsThem() throws Exception {
        boolean compact = openSettingsPanel();
        click(compact ? "Guide" : "TV Guide");
        click("Provider Guide");
        // Provider Guide is on by default, so one click stores false.
        assertFalse(IptvUtils.guidePrefs(activity).getBoolean("provider_enabled", true));
        click("Extra TV Guides");
        assertTrue(activity.getSharedPreferences("extra_guides", 0).getBoolean("enabled", false));
        click("My Guide Link");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView input = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText("not a link");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An entry that is not a link keeps the dialog open.
        assertTrue(dialog.isShowing());
        input.setText(base + "/mine.xml");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        settle();
        // The saved link is summarised by its host.
        assertTrue(shows("Using 127.0.0.1"));

        // Reload: the provider's guide is off, the extra and own guides load.
        long provider = requestsTo("/xmltv.php");
        click("Reload TV Guide");
        SharedPreferences extra = activity.getSharedPreferences("extra_guides", 0);
        waitFor(() -> requestsTo("/mine.xml") == 1 && !extra.getString("status", "").isEmpty());
        assertEquals(provider, requestsTo("/xmltv.php"));
        // Turns the provider guide back on before the link is cleared.
        click("Provider Guide");
        click("My Guide Link");
        // The neutral button clears the link, storing an empty string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("", IptvUtils.guidePrefs(activity).getString("custom_url", "x"));
        click("Reload TV Guide");
        waitFor(() -> requestsTo("/xmltv.php") == provider + 1);
        // Without a link, the second reload fetches no /mine.xml, while the provider guide is
        // fetched once more.
        assertEquals(1, requestsTo("/mine.xml"));
    }
}
