/*
 * Tests the sports-event refresh, the channel ranking that uses its index, and the category and
 * SortComparator orders. setUp starts a loopback HttpServer whose handler records each path and
 * query. It answers queries ending in "s=Soccer" with the soccer body and every other query with
 * the generic answer, always with the current status. The nova.sports.api property points the app
 * at this server. The static TitleMatcher index and IptvUtils.sportsRefreshRunning outlive a test,
 * so setUp resets both.
 */
package app.playback2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.dispatch.SortComparator;
import tv.nova.player.MainActivity;

/** Sports events from the events API, the ranking of channels for an event, and the category orders. */
@RunWith(RobolectricTestRunner.class)
public class SportsEventsTest {
    /**
     * The second event has a JSON null home team, the text "null" as away team and a padded name;
     * the cached form in the first test shows both teams become empty strings, the name is trimmed
     * and strVenue is dropped.
     */
    private static final String SOCCER = "{\"events\":[{\"strHomeTeam\":\"Arsenal\",\"strAwayTeam\":\"Chelsea\","
            + "\"strEvent\":\"Arsenal vs Chelsea\",\"strLeague\":\"English Premier League\",\"strVenue\":\"x\"},"
            + "{\"strHomeTeam\":null,\"strAwayTeam\":\"null\",\"strEvent\":\" Monaco Grand Prix \",\"strLeague\":\"Formula 1\"}]}";
    /**
     * Synchronized because the server's handler threads append while the test thread reads and
     * compares.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the handler thread reads these while tests change them between refreshes.
     */
    private volatile int status = 200;
    private volatile String soccer = SOCCER;
    /**
     * Sent for every sport but soccer; the first test shows it adds nothing to the cache.
     */
    private volatile String answer = "{\"events\":null}";
    private HttpServer server;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(exchange.getRequestURI().getPath() + "?" + query);
            byte[] body = (query.endsWith("s=Soccer") ? soccer : answer).getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // Set before the activity is built and before any refresh, so every events request reaches
        // the loopback server.
        System.setProperty("nova.sports.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/eventsday.php");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("nova_sports_events", 0);
        TitleMatcher.rebuildIndex(new ArrayList<>());
        IptvUtils.sportsRefreshRunning = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Going home fetches today's and tomorrow's events for four sports, caches them and builds the index. */
    @Test
    public void showSportsEventsFetchesAndIndexes() throws Exception {
        activity.showSportsEvents();
        // Polls for up to 200 × 50 ms = 10 s until the background refresh clears its flag, then
        // runs the work it posted to the main looper.
        for (int i = 0; i < 200 && IptvUtils.sportsRefreshRunning; i++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();

        // Dates are formatted in UTC, and the expected list is today's four sports followed by
        // tomorrow's, so the comparison also checks request order.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> expected = new ArrayList<>();
        for (long date : new long[]{System.currentTimeMillis(), System.currentTimeMillis() + 86_400_000L}) {
            for (String sport : new String[]{"Soccer", "Motorsport", "Fighting", "Rugby"}) {
                expected.add("/api/eventsday.php?d=" + day.format(new Date(date)) + "&s=" + sport);
            }
        }
        assertEquals(expected, requests);
        // Each day's soccer answer gives both events and the other sports give none, so the cache
        // holds the pair twice, with no de-duplication.
        String soccer = "{\"h\":\"Arsenal\",\"a\":\"Chelsea\",\"e\":\"Arsenal vs Chelsea\",\"l\":\"English Premier League\"},"
                + "{\"h\":\"\",\"a\":\"\",\"e\":\"Monaco Grand Prix\",\"l\":\"Formula 1\"}";
        assertEquals("[" + soccer + "," + soccer + "]", prefs.getString("events", ""));
        assertTrue(TitleMatcher.hasEntries);
        // Exact scores: both teams plus the league give 105, one team named in the other title
        // gives 80, no overlap gives 0.
        assertEquals(105, TitleMatcher.matchScore("LIVE: Arsenal v Chelsea", "English Premier League"));
        assertEquals(80, TitleMatcher.matchScore("Arsenal", "Arsenal v Chelsea"));
        assertEquals(0, TitleMatcher.matchScore("Arsenal", "Cooking"));
    }

    /** A sports tab ranks channels: current event, then upcoming, then channel name; favourites by id. */
    @Test
    public void channelsAreRankedForAnEvent() {
        // The index is rebuilt from the cached JSON form, as the refresh would leave it.
        TitleMatcher.rebuildIndex(IptvUtils.parseSportsEvents(
                "[{\"h\":\"Arsenal\",\"a\":\"Chelsea\",\"e\":\"Arsenal vs Chelsea\",\"l\":\"English Premier League\"}]"));
        long now = System.currentTimeMillis();
        XmltvGuide guide = activity.state.guide;
        // Programmes are keyed by EPG id; each current one began a minute ago, and skyfb's fixture
        // only starts in 30 minutes.
        guide.programmes.put("main", Arrays.asList(new Programme(now - 60_000, now + 3_600_000, "Arsenal v Chelsea", "Premier League")));
        guide.programmes.put("bein", Arrays.asList(new Programme(now - 60_000, now + 3_600_000, "Liverpool v Everton", "")));
        guide.programmes.put("tnt", Arrays.asList(new Programme(now - 60_000, now + 3_600_000, "Rugby: Wales v England", "")));
        guide.programmes.put("skyfb", Arrays.asList(new Programme(now - 60_000, now + 1_800_000, "Build-up", ""),
                new Programme(now + 1_800_000, now + 7_200_000, "Man City v Spurs", "")));
        guide.loaded = true;
        ChannelInfo main = channel("Sky Sports Main Event HD", "main", "UK Sports");
        ChannelInfo bein = channel("beIN Sports 1 4K", "bein", "Arabic");
        ChannelInfo tnt = channel("TNT Sports 1", "tnt", "UK Sports");
        ChannelInfo skyFootball = channel("Sky Sports Football", "skyfb", "UK Sports");
        // An empty EPG id gives these channels no guide data, so only their names and groups
        // count.
        ChannelInfo dazn = channel("DAZN 1", "", "Spain");
        ChannelInfo cooking = channel("Cooking TV", "", "UK Sports");
        ChannelInfo mainCopy = new ChannelInfo("Main copy", main.url, "copy", null, "UK Sports");
        ArrayList<ChannelInfo> items = new ArrayList<>(Arrays.asList(dazn, cooking, skyFootball, tnt, bein, main, mainCopy));
        LiveChannelScreen screen = activity.liveChannelScreen;
        AppState state = activity.state;
        state.catalogSection = 1;

        state.selectedLiveCategory = "⚽ LIVE FOOTBALL";
        // Result: main, whose current programme matches the indexed event; then bein, showing a
        // fixture now; then skyFootball, with an upcoming fixture; then dazn by name alone. tnt's
        // rugby, Cooking TV and the copy are left out.
        assertEquals(Arrays.asList(main, bein, skyFootball, dazn), screen.filterItems(items));
        state.selectedLiveCategory = "★ FAVORITES";
        state.favorites.add(dazn.key);
        // Favourites match on key, so only dazn remains.
        assertEquals(Arrays.asList(dazn), screen.filterItems(items));
        // A provider group named as sport: the channel showing a known event first, the rest in order.
        state.selectedLiveCategory = "UK Sports";
        // Only the UK Sports group remains; main moves to the front and the rest keep their input
        // order: cooking, skyFootball, tnt, mainCopy.
        assertEquals(Arrays.asList(main, cooking, skyFootball, tnt, mainCopy), screen.filterItems(items));
    }

    /** The orders of categories, tallies, titles, languages and seasons. */
    @Test
    public void categoryOrders() {
        List<String> groups = new ArrayList<>(Arrays.asList("Movies", "UK Sports", "live now", "adult", "Sports Extra"));
        Collections.sort(groups, IptvUtils.categoryNameOrder);
        // "live now" first, then the two names containing Sports, then "adult", with "Movies"
        // last.
        assertEquals(Arrays.asList("live now", "Sports Extra", "UK Sports", "adult", "Movies"), groups);

        List<Map.Entry<String, Integer>> tally = new ArrayList<>(Arrays.asList(entry("fr", 20), entry("uk", 45), entry("de", 30)));
        // Mode 12 sorts entries by count, highest first: uk 45, de 30, fr 20.
        Collections.sort(tally, new SortComparator(12));
        assertEquals("uk", tally.get(0).getKey());
        assertEquals("fr", tally.get(2).getKey());

        List<String[]> movies = new ArrayList<>(Arrays.asList(new String[]{"1", "b", "1999"}, new String[]{"2", "C", "2024"},
                new String[]{"3", "a", "2024"}));
        // Mode 13 on {id, title, year}: 2024 before 1999, and within 2024 "a" before "C" ignoring
        // case, giving 3 2 1.
        Collections.sort(movies, new SortComparator(13));
        assertEquals("3 2 1", movies.get(0)[0] + " " + movies.get(1)[0] + " " + movies.get(2)[0]);

        ChannelInfo old = new ChannelInfo("zeta", "u1", "1", null, "");
        ChannelInfo recent = new ChannelInfo("Beta", "u2", "2", null, "");
        ChannelInfo alpha = new ChannelInfo("alpha", "u3", "3", null, "");
        old.year = 1990;
        recent.year = 2020;
        alpha.year = 2020;
        List<ChannelInfo> byYear = new ArrayList<>(Arrays.asList(old, recent, alpha));
        // Mode 14: year descending, then name ignoring case, so alpha precedes Beta at 2020.
        Collections.sort(byYear, new SortComparator(14));
        assertEquals(Arrays.asList(alpha, recent, old), byYear);

        List<Object[]> onNow = new ArrayList<>(Arrays.asList(new Object[]{"a", 1, 0, 0}, new Object[]{"b", 0, 40, 5},
                new Object[]{"c", 0, 100, 9}, new Object[]{"d", 0, 40, 2}));
        // Mode 16 trace: "a" has 1 in the second field and goes last; the rest sort third field
        // descending (100 before 40), then fourth ascending (d's 2 before b's 5).
        Collections.sort(onNow, new SortComparator(16));
        assertEquals("cdba", "" + onNow.get(0)[0] + onNow.get(1)[0] + onNow.get(2)[0] + onNow.get(3)[0]);

        List<String> languages = new ArrayList<>(Arrays.asList("Arabic", "UK Movies", "Hollywood", "English HD"));
        Collections.sort(languages, new SortComparator(17));
        assertEquals(Arrays.asList("Hollywood", "UK Movies", "English HD", "Arabic"), languages);

        List<String> titles = new ArrayList<>(Arrays.asList("Action 2019", "drama 2021", "English Comedy 2010", "Crime 2021"));
        Collections.sort(titles, new SortComparator(18));
        // Mode 18 puts the English title first despite its oldest year; the rest go by year
        // descending, ties alphabetically ignoring case.
        assertEquals(Arrays.asList("English Comedy 2010", "Crime 2021", "drama 2021", "Action 2019"), titles);

        List<String> seasons = new ArrayList<>(Arrays.asList("10", "2", "1"));
        Collections.sort(seasons, new SortComparator(19));
        // Mode 19 compares numerically: as plain strings "10" would sort before "2".
        assertEquals(Arrays.asList("1", "2", "10"), seasons);
    }

    /** An HTTP error for every sport leaves the cache alone; an empty answer is cached as no events. */
    @Test
    public void failedAndEmptyEventAnswers() {
        long now = System.currentTimeMillis();
        TitleMatcher.rebuildIndex(Arrays.asList(new SportsEvent("Lions", "Tigers", "Lions v Tigers", "Cup")));
        // Every one of the eight requests now fails.
        status = 500;
        // Set as showSportsEvents would set it; run() here executes on the test thread, so the
        // checks follow directly.
        IptvUtils.sportsRefreshRunning = true;
        new EventRefreshTask(now, prefs, new DeferredAction(activity.liveChannelScreen, 0)).run();
        // 2 days × 4 sports: a failing sport does not stop the remaining requests.
        assertEquals(8, requests.size());
        assertEquals(0, prefs.getLong("fetched_at", 0));
        assertTrue(TitleMatcher.hasEntries);
        assertFalse(IptvUtils.sportsRefreshRunning);

        status = 200;
        // All eight answers are now {"events":null}, so the refresh succeeds with no events: it
        // stores "[]" and a timestamp and empties the index.
        soccer = answer;
        new EventRefreshTask(now, prefs, new DeferredAction(activity.liveChannelScreen, 0)).run();
        assertTrue(prefs.getLong("fetched_at", 0) > 0);
        assertEquals("[]", prefs.getString("events", ""));
        assertFalse(TitleMatcher.hasEntries);
    }

    private static ChannelInfo channel(String name, String epgId, String group) {
        // The url comes from the name's hash and the key from "id-" plus the name; the eighth
        // argument is the EPG id matched against guide.programmes.
        return new ChannelInfo(name, "http://tv/" + name.hashCode(), "id-" + name, null, group, null, null, epgId, null, null);
    }

    private static Map.Entry<String, Integer> entry(String key, int value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }
}
