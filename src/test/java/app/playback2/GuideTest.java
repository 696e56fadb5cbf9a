/*
 * Exercises the programme guide against a local HTTP server. setUp starts a loopback server that
 * answers each path from the bodies map, or 404 when the path is absent, and logs every request
 * URI; it then points the extra-guide endpoint property at that server and builds a MainActivity
 * through Robolectric. Each test fills bodies with XMLTV made by xmltv, programme and gzip, starts
 * a load through the login screen or the guide classes, and polls with await, because loads finish
 * off the test thread. It then checks guide lookups, status preferences and the logged requests.
 */
package app.playback2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.nova.player.MainActivity;

/** The programme guide: provider and custom links, the extra country guides, and their failures. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * One minute in milliseconds, used to place programme start and stop times around second.
     */
    private static final long MIN = 60_000L;
    /**
     * Keyed by request path without the query. The server's handler thread reads it while the test
     * thread writes it, hence the concurrent map.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * The handler thread appends while the test thread reads. extraCountryGuideDownloadsAndMerges
     * compares the whole list, so it must only hold this test's requests.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private AppState state;
    private long now;
    /**
     * The clock truncated to whole seconds, because the XMLTV time format carries seconds only.
     * For example, 1700000000123 becomes 1700000000000, so a start written and parsed back equals
     * second exactly, which the next.start assertion relies on.
     */
    private long second;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // A write failure, such as the client closing early, is ignored so that the exchange
            // is still closed.
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); } catch (IOException ignored) { }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before the activity is built, so any read of the property during start-up already
        // sees the local server. Downloads are then expected at /epg/epg_ripper_<code>.xml.gz.
        System.setProperty("nova.extraguides.api", base + "/epg/epg_ripper_");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = activity.state;
        now = System.currentTimeMillis();
        second = now / 1000 * 1000;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Xtream login: the provider's xmltv.php (plain XML) by epg id, then the custom link (gzip) by name. */
    @Test
    public void providerGuideByEpgIdAndCustomGuideByName() throws Exception {
        // Local times in two zones: now is inside "Now show" only if both offsets are applied.
        bodies.put("/xmltv.php", xmltv("<channel id=\"Sky.Sports.uk\"><display-name>Sky Sports</display-name></channel>"
                + programme("Sky.Sports.uk", second - 30 * MIN, second + 30 * MIN, "GMT+01:00", "Now show")
                + programme("sky.sports.uk", second + 30 * MIN, second + 90 * MIN, "GMT-05:30", "Next show")));
        // The custom link is gzip-compressed. Its second programme starts three days ahead, and
        // the test later expects that one to be dropped.
        bodies.put("/my.xml.gz", gzip(xmltv("<channel id=\"BBCOne.uk\"><display-name>BBC One</display-name></channel>"
                + programme("BBCOne.uk", second - MIN, second + 60 * MIN, "UTC", "BBC now")
                + programme("BBCOne.uk", second + 3 * 1440 * MIN, second + 3 * 1440 * MIN + 60 * MIN, "UTC", "Too far"))));
        // The custom guide link is read from the guide preferences, not from state.
        IptvUtils.guidePrefs(activity).edit().putString("custom_url", base + "/my.xml.gz").apply();
        state.isM3u = false;
        state.server = base;
        state.username = "joe";
        // The '&' in the password must reach the server percent-encoded as %26, as the request
        // assertion below checks.
        state.password = "p&w";
        // The epg id "SKY.Sports.uk" differs in case from both programme channel ids, so both
        // shows attach only if ids match without regard to case.
        ChannelInfo sky = new ChannelInfo("Sky Sports", base + "/1", "k1", null, "UK", null, null, "SKY.Sports.uk", null, null);
        // No epg id, so this channel has to be matched by name. "UK: BBC One HD" must meet the
        // display name "BBC One" with the prefix and the HD suffix set aside.
        ChannelInfo bbc = new ChannelInfo("UK: BBC One HD", base + "/2", "k2", null, "UK");

        activity.loginScreen.loadChannels(new ArrayList<>(Arrays.asList(sky, bbc)));
        XmltvGuide guide = state.guide;
        // Polls until the name-matched channel has a key. Per the test's comment, the custom link
        // loads after the provider's guide.
        await(() -> !guide.epgKey(bbc).isEmpty());

        assertTrue(requests.contains("/xmltv.php?username=joe&password=p%26w"));
        assertEquals("Loaded from 127.0.0.1.", IptvUtils.guidePrefs(activity).getString("provider_status", ""));
        // "Now show" spans now only if its GMT+01:00 offset is applied when parsing.
        assertEquals("Now show", guide.programmeAt(guide.epgKey(sky), now).title);
        Programme next = guide.upcoming(guide.epgKey(sky), now, 3).get(0);
        assertEquals("Next show", next.title);
        // An exact match shows that the -05:30 offset was parsed, not dropped.
        assertEquals(second + 30 * MIN, next.start);
        assertEquals("bbcone.uk", guide.epgKey(bbc));
        assertEquals("BBC now", guide.programmeAt(guide.epgKey(bbc), now).title);
        // Only "BBC now" is kept; the programme three days ahead is not stored.
        assertEquals(1, guide.programmesFor(guide.epgKey(bbc)).size());
        // The TV screen's "UP NEXT" panel for the selected channel.
        LiveChannelScreen screen = activity.liveChannelScreen;
        // A bare layout stands in for the schedule container, so renderSchedule has somewhere to
        // draw its rows.
        screen.scheduleContainer = new LinearLayout(activity);
        state.currentChannel = sky;
        screen.renderSchedule();
        // The first row's second child holds the title of the next programme.
        assertEquals("Next show", ((TextView) ((LinearLayout) screen.scheduleContainer.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    /** Extra public guides: 20 "UK:" channels pick the UK1 feed, matched by name within that country; cached 12 h. */
    @Test
    public void extraCountryGuideDownloadsAndMerges() throws Exception {
        activity.getSharedPreferences("extra_guides", 0).edit().putBoolean("enabled", true).apply();
        // With the provider guide off, only the public feed is fetched, and provider_status ends
        // as "Off.".
        IptvUtils.guidePrefs(activity).edit().putBoolean("provider_enabled", false).apply();
        // Two channels share the display name "Chan 3". The test expects the .uk one, because the
        // channels are UK channels.
        bodies.put("/epg/epg_ripper_UK1.xml.gz", gzip(xmltv(
                "<channel id=\"Chan3.us\"><display-name>Chan 3</display-name></channel>"
                + "<channel id=\"Chan3.uk\"><display-name>Chan 3</display-name></channel>"
                + programme("Chan3.us", second - MIN, second + 60 * MIN, "UTC", "US show")
                + programme("Chan3.uk", second - MIN, second + 60 * MIN, "UTC", "UK show"))));
        ArrayList<ChannelInfo> channels = new ArrayList<>();
        // Twenty "UK:" channels, of which only "UK: Chan 3" matches a name in the feed, so the
        // status counts one channel.
        for (int i = 1; i <= 20; i++) channels.add(new ChannelInfo("UK: Chan " + i, base + "/c" + i, "c" + i, null, "UK"));

        // The second run has to be served from the cache file, since requests must end up holding
        // a single download.
        for (int run = 0; run < 2; run++) {
            state.guide.reset();
            // The status is cleared so that await waits for the status written by this run, not
            // the previous one.
            activity.getSharedPreferences("extra_guides", 0).edit().putString("status", "").apply();
            activity.loginScreen.loadChannels(channels);
            await(() -> !activity.getSharedPreferences("extra_guides", 0).getString("status", "").isEmpty());
            assertEquals("1 channels got a guide from 1 public guide.",
                    activity.getSharedPreferences("extra_guides", 0).getString("status", ""));
            // Index 2 is "UK: Chan 3".
            assertEquals("UK show", state.guide.programmeAt(state.guide.epgKey(channels.get(2)), now).title);
        }
        assertEquals("Off.", IptvUtils.guidePrefs(activity).getString("provider_status", ""));
        assertEquals(Collections.singletonList("/epg/epg_ripper_UK1.xml.gz"), requests);
        assertTrue(new File(activity.getCacheDir(), "extra-guides/UK1.xml.gz").isFile());
    }

    /** Malformed guide (M3U get.php form), HTTP errors, a page that is no guide, and oversize feeds. */
    @Test
    public void guideFailures() throws Exception {
        XmltvGuide guide = state.guide;
        bodies.put("/xmltv.php", xmltv(programme("a", second - MIN, second + MIN, "UTC", "Old show")));
        // A valid guide is loaded first, so the later failures can be shown not to wipe it.
        guide.load(base + "/xmltv.php", false);
        // A truncated document: an opened tag that is never closed.
        bodies.put("/live/xmltv.php", "<tv><programme channel=\"a\"".getBytes(UTF_8));
        state.isM3u = true;
        // The M3U get.php form. Its guide URL is expected to become xmltv.php under the same path,
        // keeping username and password and dropping type.
        state.playlistUrl = base + "/live/get.php?username=u&password=p&type=m3u_plus";
        activity.loginScreen.loadChannels(new ArrayList<>());
        await(() -> IptvUtils.guidePrefs(activity).getString("provider_status", "").startsWith("Could not load from 127.0.0.1: "));
        assertTrue(requests.contains("/live/xmltv.php?username=u&password=p"));
        // The failed provider load leaves the earlier programme in place.
        assertEquals("Old show", guide.programmeAt("a", now).title);

        // /gone.xml has no body, so the server answers 404.
        expect("XMLTV request returned HTTP 404", () -> guide.load(base + "/gone.xml", false));
        bodies.put("/page.html", "<html><body>hello</body></html>".getBytes(UTF_8));
        ChannelInfo channel = new ChannelInfo("News", base + "/n", "n", null, "");
        // An HTML page downloads fine but must be rejected as not being a guide.
        expect("This link is not an XMLTV guide.",
                () -> ExtraGuides.fillMissing(guide, new ArrayList<>(Arrays.asList(channel)), base + "/page.html", guide.generation));
        // No DE1 feed is served, so this download gets a 404.
        expect("HTTP 404", () -> ExtraGuides.download(activity, "DE1"));
        // 41 MiB of zero bytes, since 41 << 20 is 42,991,616. The download must fail and leave
        // neither a .part nor a cached file behind.
        bodies.put("/epg/epg_ripper_UK1.xml.gz", new byte[41 << 20]);
        expect("guide too large", () -> ExtraGuides.download(activity, "UK1"));
        assertFalse(new File(activity.getCacheDir(), "extra-guides/UK1.part").exists());
        assertFalse(new File(activity.getCacheDir(), "extra-guides/UK1.xml.gz").exists());

        // The 80 MiB cap on an XMLTV stream: "<tv>" then endless spaces.
        InputStream endless = new InputStream() {
            int sent;
            // The first four calls return the characters of "<tv>" (sent - 1 indexes 0 to 3) and
            // every later call returns a space, so only a size cap can end the parse.
            @Override public int read() { return sent++ < 4 ? "<tv>".charAt(sent - 1) : ' '; }
        };
        expect("XMLTV stream exceeded size limit.", () -> guide.parse(endless));
        // A parse that fails on size does not replace the loaded guide.
        assertEquals("Old show", guide.programmeAt("a", now).title);
    }

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    /**
     * Passes only if the call throws an Exception whose message equals message exactly. fail
     * throws an AssertionError, which is an Error, so it is not caught here and the test fails.
     */
    private static void expect(String message, Call call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so a timeout
        // fails with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    private static byte[] xmltv(String inner) {
        // Wraps the given channel and programme elements in a UTF-8 XMLTV document.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>" + inner + "</tv>").getBytes(UTF_8);
    }

    private static String programme(String channel, long start, long stop, String zone, String title) {
        // Gives fourteen digits of local time, a space, then an offset such as +0100.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        // The zone changes the local digits and the offset written, while the instant stays the
        // same.
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return "<programme channel=\"" + channel + "\" start=\"" + format.format(new Date(start)) + "\" stop=\""
                + format.format(new Date(stop)) + "\"><title>" + title + "</title><desc>about " + title + "</desc></programme>";
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer before the bytes are read out.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) { out.write(data); }
        return bytes.toByteArray();
    }
}
