/*
 * Drives the TV catalogue, movie, favourites and series screens under Robolectric. Each test
 * starts from a fresh activity whose state setUp pre-fills. The test opens a screen through
 * openCategory or a header pill, acts with clicks, list item clicks and D-pad keys, then checks
 * both the state object and the texts on screen. Results that arrive from background work are
 * awaited with waitFor, which alternates running the paused main looper with short real sleeps. A
 * local HttpServer answers the Xtream queries, and the failing flag turns every reply into HTTP
 * 500 so the error messages can be checked.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.nova.player.MainActivity;

/**
 * The TV catalogue, the movie browser and the series screen, built with a Robolectric MainActivity
 * behind the shut licence gate: channels and movies are put into the state object as the loaders
 * would, and the series screen loads from an Xtream-like server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class CatalogScreensTest {
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread but read in answer on the server's own thread, hence volatile.
     */
    private volatile boolean failing;
    private MainActivity activity;
    private AppState state;
    private final ChannelInfo bbc = channel("BBC News", "News");
    private final ChannelInfo cnn = channel("CNN International", "News");
    private final ChannelInfo cartoons = channel("Cartoons", "Kids");
    private final ChannelInfo f1 = channel("Sky Sports F1", "Sports");
    private final ChannelInfo heat = channel("Heat", "Action");
    private final ChannelInfo ronin = channel("Ronin", "Action");
    private final ChannelInfo alien = channel("Alien", "Action");
    private final ChannelInfo amelie = channel("Amelie", "Drama");

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() takes the activity through create, start and resume, and state is read after it
        // so the tests work on the activity's own instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = activity.state;
        // What the playlist loader leaves behind: the live channels, and movies by category.
        state.channels.addAll(Arrays.asList(bbc, cnn, cartoons, f1));
        state.movieCategoryIds.put("Action", "10");
        state.movieCategoryIds.put("Drama", "11");
        state.moviesByCategory.put("Action", new ArrayList<>(Arrays.asList(heat, ronin, alien)));
        state.moviesByCategory.put("Drama", new ArrayList<>(Arrays.asList(amelie)));
        // Marks the movie categories as fetched. movieCategoryThatFailsToLoadSaysSo removes
        // Drama's list, so only that category has to be requested from the server.
        state.movieCategoriesFetched = true;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ChannelInfo channel(String name, String group) {
        // Each channel gets a distinct URL from its name's hash on a closed local port, and the
        // key "k:" plus the name is the value the favourites set stores.
        return new ChannelInfo(name, "http://127.0.0.1:9/" + name.hashCode() + ".ts", "k:" + name, "", group);
    }

    /** The Xtream player API for the series screen. */
    private void answer(HttpExchange ex) throws java.io.IOException {
        // String.valueOf turns a missing query into "null", so the contains checks below never see
        // null.
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String body = "[]";
        // Checked before any routing, so in failing mode every request gets a 500 with no body
        // (length -1).
        if (failing) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        // Order matters because "action=get_series" is a prefix of the other two series actions;
        // "action=get_series_info&series_id=70" also contains it, so it must be routed first. Any
        // unmatched query gets the empty array.
        if (query.contains("action=get_series_categories")) body = "[{\"category_id\":\"7\",\"category_name\":\"Drama\"}]";
        else if (query.contains("action=get_series_info") && query.contains("series_id=70"))
            body = "{\"episodes\":{\"1\":[{\"id\":\"701\",\"episode_num\":1,\"title\":\"Pilot\",\"container_extension\":\"mkv\"}]}}";
        else if (query.contains("action=get_live_streams") && query.contains("category_id=1"))
            body = "[{\"stream_id\":101,\"name\":\"BBC One\",\"category_id\":\"1\"}]";
        else if (query.contains("action=get_series") && query.contains("category_id=7"))
            body = "[{\"series_id\":\"70\",\"name\":\"Lost\",\"year\":\"2004\"}]";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is known up front, so the response is sent with a fixed length rather
        // than chunked.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    /** The account the Xtream login leaves in the state. */
    private void xtreamLogin() {
        state.server = base;
        state.username = "bob";
        state.password = "pw";
    }

    private static void settle() {
        // Robolectric's main looper is paused, so this advances its clock 300 ms and runs every
        // task due in that time, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 300 ms looper idle plus a 20 ms real sleep, which gives the
        // server and loader threads real time to post their results. A last settle runs before the
        // check, so a condition that never holds fails with "timed out".
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(20);
        }
        settle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private View find(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, view);
        return view;
    }

    private static View find(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so hidden screens and
        // their whole subtrees are skipped.
        if (!view.isShown()) return null;
        // contentEquals compares the characters of any CharSequence, so styled or spannable text
        // still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static List<Object> items(ListView list) {
        List<Object> out = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows scrolled out of sight are still
        // listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
        return out;
    }

    private static void click(ListView list, Object item) {
        int position = items(list).indexOf(item);
        assertTrue("no row " + item, position >= 0);
        // A null view with id equal to position is enough to fire the list's item click listener.
        list.performItemClick(null, position, position);
    }

    /** A D-pad press; a key nobody handles moves focus as the view root would. */
    private void press(int keyCode) {
        // When no handler consumes the key, the focus move the view root would make is done by
        // hand. Only RIGHT maps to FOCUS_RIGHT; every other key searches left.
        if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
            View focused = activity.getWindow().getDecorView().findFocus();
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        // The key-up is sent whether or not the down was consumed, so the pair stays balanced.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Opens the TV catalogue and chooses a category in its category list. */
    private LiveChannelScreen chooseLiveCategory(String category) {
        // Category 1 is the TV catalogue, whose list holds category labels as strings, so click
        // matches by label.
        activity.openCategory(1);
        settle();
        LiveChannelScreen live = activity.liveChannelScreen;
        click(live.listView, category);
        settle();
        return live;
    }

    @Test
    public void catalogueListsCategoriesAndTheChannelsOfTheChosenOne() {
        activity.openCategory(1);
        settle();
        LiveChannelScreen live = activity.liveChannelScreen;
        // The fixed categories come first, then the channel groups in the order Sports, Kids,
        // News, which differs from the order the channels were added.
        List<Object> expected = new ArrayList<>(SportsEventFilter.CATEGORIES);
        expected.addAll(Arrays.asList("Sports", "Kids", "News"));
        assertEquals(expected, items(live.listView));
        assertTrue(shows("Choose a category to view its channels."));

        click(live.listView, "News");
        settle();
        assertEquals("News", state.selectedLiveCategory);
        assertEquals(Arrays.asList(bbc, cnn), live.visibleItems);
        // The count label reads "2 CHANNELS"; the search test shows the word is not singularised
        // ("1 CHANNELS").
        assertEquals("2 CHANNELS", state.timeView.getText().toString());
        assertEquals(2, live.recyclerView.getChildCount());
        // Rows read as a two-digit number, three spaces, then the channel name.
        assertTrue(shows("01   BBC News"));

        // A channel row plays that channel in the catalogue's own player.
        live.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertSame(cnn, state.currentChannel);
        assertEquals("CNN International", state.titleView.getText().toString());
    }

    @Test
    public void favouritesAndSportsCategoriesPickTheirChannels() throws Exception {
        state.favorites.add(cnn.key);
        LiveChannelScreen live = chooseLiveCategory("★ FAVORITES");
        // These categories finish loading off the main thread, so the test waits on
        // liveCategoryLoading instead of a single settle.
        waitFor(() -> !state.liveCategoryLoading);
        assertEquals(Arrays.asList(cnn), live.visibleItems);

        click(live.listView, "🏆 ALL LIVE SPORTS");
        waitFor(() -> !state.liveCategoryLoading);
        // Of the four live channels set up, only f1 is expected in the sports category.
        assertEquals(Arrays.asList(f1), live.visibleItems);
    }

    @Test
    public void xtreamCategoryLoadsItsChannelsFromTheServer() throws Exception {
        xtreamLogin();
        // Maps the label to category id "1", which the server answers with the single BBC One
        // stream.
        state.liveCategoryIdByLabel.put("Documentaries", "1");
        LiveChannelScreen live = chooseLiveCategory("Documentaries");
        waitFor(() -> !state.liveCategoryLoading && live.visibleItems.size() == 1);
        assertEquals("BBC One", ((ChannelInfo) live.visibleItems.get(0)).name);
        assertTrue(shows("01   BBC One"));
    }

    @Test
    public void searchBoxesFilterCategoriesAndChannelsByName() throws Exception {
        LiveChannelScreen live = chooseLiveCategory("News");
        // The top search field filters channels in the chosen category and records the text as
        // filterKey; the category list's own searchBox filters categories.
        state.searchField.setText("cnn");
        waitFor(() -> live.visibleItems.size() == 1);
        assertSame(cnn, live.visibleItems.get(0));
        assertEquals("cnn", state.filterKey);
        assertEquals("1 CHANNELS", state.timeView.getText().toString());
        state.searchField.setText("zzz");
        waitFor(() -> live.visibleItems.isEmpty());
        assertTrue(shows("No matching channels."));

        live.searchBox.setText("kid");
        waitFor(() -> live.listView.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Kids"), items(live.listView));
    }

    @Test
    public void dpadMovesBetweenCategoriesChannelsAndPlayer() {
        LiveChannelScreen live = chooseLiveCategory("News");
        // Starts with focus on the category list so RIGHT has a known origin.
        live.listView.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("channels focused", live.recyclerView.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue("categories focused", live.listView.hasFocus());
        // With a channel playing, RIGHT from its row goes into the player's controls.
        View row = live.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        settle();
        row.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // exo_play_pause is the play/pause button from the media3 UI library's player controls.
        assertTrue("play/pause focused", state.playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause).isFocused());
    }

    @Test
    public void favouritesScreenListsSavedTitlesPlaysOneAndUnsavingDropsIt() {
        // ronin is not in state.channels, so it is made reachable through visibleChannels; the
        // favourites list must then show the saved channel and movie in that order.
        state.visibleChannels.addAll(state.moviesByCategory.get("Action"));
        state.favorites.addAll(Arrays.asList(cnn.key, ronin.key));
        activity.openCategory(3);
        // The screen's list is taken from focusTarget, and it is read again after unsaving because
        // the list shown afterwards is taken anew from focusTarget.
        ListView list = (ListView) state.focusTarget;
        assertEquals(Arrays.asList(cnn, ronin), items(list));
        assertEquals("2 SAVED", state.timeView.getText().toString());

        click(list, ronin);
        settle();
        assertSame(ronin, state.currentChannel);
        // RIGHT stays on the list.
        list.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(list.hasFocus());
        find("★  IN FAVORITES").performClick();
        settle();
        assertEquals(Arrays.asList(cnn), items((ListView) state.focusTarget));
    }

    @Test
    public void movieBrowserShowsCategoriesAndPostersOfTheChosenOne() {
        // Category 2 is the movie browser, which opens on its first category, Action.
        activity.openCategory(2);
        settle();
        MovieBrowserScreen movies = activity.movieBrowserScreen;
        assertEquals("Action", state.selectedMovieCategory);
        assertEquals(Arrays.asList(heat, ronin, alien), movies.visibleMovies);
        assertEquals(3, movies.adapter.getItemCount());
        assertTrue(shows("Drama"));
        assertTrue(shows("Heat"));
        assertTrue(shows("Ronin"));

        find("Drama").performClick();
        settle();
        assertEquals(Arrays.asList(amelie), movies.visibleMovies);
        assertTrue(shows("Amelie"));
        assertFalse(shows("Ronin"));
    }

    @Test
    public void movieSearchNarrowsTheGrid() {
        activity.openCategory(2);
        settle();
        find("Search").performClick();
        settle();
        MovieBrowserScreen movies = activity.movieBrowserScreen;
        state.searchField.setText("ron");
        // One settle applies the "ron" filter; the later "zzz" filter is checked with no settle at
        // all.
        settle();
        assertEquals(Arrays.asList(ronin), movies.visibleMovies);
        assertEquals(1, movies.adapter.getItemCount());
        state.searchField.setText("zzz");
        assertTrue(movies.visibleMovies.isEmpty());
        assertEquals("No matching titles found.", movies.messageView.getText().toString());
    }

    @Test
    public void detailsFavouriteTogglesAndPlayGoesFullscreen() {
        activity.openCategory(2);
        settle();
        ((View) find("Ronin").getParent()).performClick();
        settle();
        assertSame(ronin, activity.movieBrowserScreen.selectedMovie);

        find("☆  ADD TO FAVORITES").performClick();
        settle();
        assertTrue(state.favorites.contains(ronin.key));
        assertTrue(shows("★  IN FAVORITES"));
        assertNull("favourite must not play", state.currentChannel);
        assertFalse(activity.playerHost.fullscreen);
        find("★  IN FAVORITES").performClick();
        assertFalse(state.favorites.contains(ronin.key));

        find("▶  PLAY").performClick();
        settle();
        assertTrue(activity.playerHost.fullscreen);
        assertSame(ronin, state.currentChannel);
        assertFalse(shows("▶  PLAY"));
    }

    private ListView seriesList() {
        // Finds the first ListView depth-first, without checking visibility.
        return (ListView) listIn(activity.getWindow().getDecorView());
    }

    private static View listIn(View view) {
        if (view instanceof ListView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void seriesGoFromCategoriesToSeriesToEpisodesAndAnEpisodePlaysFullscreen() throws Exception {
        xtreamLogin();
        // Category 6 is the series screen; each level (categories, series, episodes) loads from
        // the server before its first row can be clicked.
        activity.openCategory(6);
        ListScreen series = activity.seriesScreen;
        waitFor(() -> !series.loading && shows("  Drama"));
        seriesList().performItemClick(null, 0, 0);
        waitFor(() -> !series.loading && shows("  Lost  (2004)"));
        seriesList().performItemClick(null, 0, 0);
        waitFor(() -> !series.loading && shows("  S01 E01 Pilot"));
        seriesList().performItemClick(null, 0, 0);
        settle();
        assertTrue(activity.playerHost.fullscreen);
        assertEquals("Lost · S01 E01 Pilot", state.currentChannel.name);
        // The episode URL is built from the server base, the username and password, the episode id
        // 701 and its container extension mkv.
        assertEquals(base + "/series/bob/pw/701.mkv", state.currentChannel.url);
    }

    @Test
    public void seriesSayWhyTheyCannotLoad() throws Exception {
        activity.openCategory(6);
        // With no Xtream login in the state, opening series shows this toast and catalogSection
        // stays 0.
        assertEquals("TV Series needs an Xtream login.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, state.catalogSection);
        xtreamLogin();
        // Logged in but with every request failing, the same screen must show its load error
        // instead.
        failing = true;
        activity.openCategory(6);
        waitFor(() -> shows("Could not load series. Check your connection and try again."));
    }

    @Test
    public void movieCategoryThatFailsToLoadSaysSo() throws Exception {
        xtreamLogin();
        failing = true;
        // With Drama's list removed, choosing Drama has to fetch it, and the failing server makes
        // that fetch fail.
        state.moviesByCategory.remove("Drama");
        activity.openCategory(2);
        settle();
        find("Drama").performClick();
        waitFor(() -> shows("Could not load this category. Try it again."));
        assertTrue(activity.movieBrowserScreen.visibleMovies.isEmpty());
    }

    @Test
    public void headerPillsOpenEachScreen() throws Exception {
        xtreamLogin();
        activity.openCategory(1);
        settle();
        // Walks every header pill in turn from the TV catalogue and checks the screen each one
        // opens.
        find("Favorites").performClick();
        settle();
        assertTrue(shows("Your favorites"));
        find("Movies").performClick();
        settle();
        assertEquals(2, state.catalogSection);
        assertTrue(shows("Ronin"));
        find("Live TV").performClick();
        settle();
        assertTrue(shows("Catalog"));
        find("Series").performClick();
        waitFor(() -> shows("TV series categories") && shows("  Drama"));
        find("Search").performClick();
        settle();
        // The Search pill lands in the movie section, with its search field created.
        assertEquals(2, state.catalogSection);
        assertNotNull(state.searchField);
    }
}
