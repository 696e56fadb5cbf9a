package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.TaggedHelper;
import standin.AndroidKeyStoreStandIn;
import tv.nova.player.MainActivity;

/**
 * Xtream login, M3U playlists, saved services, series and movie info, against an Xtream-like
 * server and M3U files served on 127.0.0.1. The login screen sits behind the licence gate, which
 * stays shut: the tests run the start-up task and the screen's own classes directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLoadTest {
    /**
     * Account answer with auth 1 and status Active. Tests replace account with other bodies to
     * reach each login error message.
     */
    private static final String OK_ACCOUNT = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"4102444800\"}}";
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's pool threads read these fields while the test thread writes
     * them.
     */
    private volatile String account = OK_ACCOUNT;
    private volatile int accountStatus = 200;
    private volatile int playlistStatus = 200;
    /**
     * Blocks the /slow.m3u handler after the first half of its body. The progress test counts it
     * down, and tearDown counts it down too so a handler still waiting can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private MainActivity activity;
    private LoginScreen login;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // A cached pool lets /slow.m3u block on the latch in one thread while later requests are
        // still answered. Without an executor, HttpServer handles every exchange on its single
        // dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Sends the sports and extra-guide fetches to this server. Only /sports has a route;
        // anything under /extra/ gets a 404 from the final else.
        System.setProperty("nova.sports.api", base + "/sports");
        System.setProperty("nova.extraguides.api", base + "/extra/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start-up task the gate would run: reads the saved services and builds the login screen.
        new RefreshTask(activity, 2).run();
        // Read only after RefreshTask has run, because the existing comment says that task builds
        // the login screen.
        login = activity.loginScreen;
    }

    @After
    public void tearDown() {
        // The properties stay set: a fetch still queued must not go past this machine.
        release.countDown();
        server.stop(0);
    }

    /**
     * Serves the fake Xtream API, the M3U files and the sports endpoint. Routes that stream their
     * own body (/big.m3u and /slow.m3u) return early. Every other route falls through to one
     * shared send at the end, with a status (200 unless set otherwise) and an optional body.
     */
    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String body = null;
        int status = 200;
        // Inside this branch the fixtures carry edge cases. A category name has padding, live
        // stream 102 has an empty name and an ftp icon, stream 103 points at a category that does
        // not exist, a series category has an empty id, and season "2" comes before season "1".
        if (path.equals("/player_api.php")) {
            // getQuery returns the decoded query, so a password the app sends as p%40ss still
            // matches p@ss. A missing query becomes the string "null" through String.valueOf and
            // gets 401. The filtered get_live_streams check must stay above the unfiltered one;
            // otherwise a category request would receive the full list.
            if (!query.contains("username=bob&password=p@ss")) status = 401;
            else if (!query.contains("action=")) { body = account; status = accountStatus; }
            else if (query.contains("action=get_live_categories"))
                body = "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\" Sports \"}]";
            else if (query.contains("action=get_vod_categories"))
                body = "[{\"category_id\":\"10\",\"category_name\":\"Action\"}]";
            else if (query.contains("action=get_live_streams&category_id=1"))
                body = "[{\"stream_id\":101,\"name\":\"BBC One\"}]";
            else if (query.contains("action=get_live_streams"))
                body = "[{\"stream_id\":101,\"name\":\"BBC One\",\"stream_icon\":\"http://img/bbc.png\",\"category_id\":\"1\","
                        + "\"epg_channel_id\":\"bbc1.uk\",\"container_extension\":\"\"},"
                        + "{\"stream_id\":102,\"name\":\"\",\"category_id\":\"2\",\"stream_icon\":\"ftp://no\"},"
                        + "{\"stream_id\":103,\"name\":\"Orphan\",\"category_id\":\"99\"}]";
            else if (query.contains("action=get_vod_streams&category_id=10"))
                body = "[{\"stream_id\":55,\"name\":\"Heat (1995)\",\"category_id\":\"10\",\"container_extension\":\"mkv\"}]";
            else if (query.contains("action=get_vod_info&vod_id=55"))
                body = "{\"info\":{\"plot\":\"A heist.\",\"genre\":\"Crime\"}}";
            else if (query.contains("action=get_series_categories"))
                body = "[{\"category_id\":\"5\",\"category_name\":\"Drama\"},{\"category_id\":\"\",\"category_name\":\"x\"}]";
            else if (query.contains("action=get_series&category_id=5"))
                body = "[{\"series_id\":\"8\",\"name\":\"Nameless\"},{\"series_id\":\"7\",\"name\":\"Lost\",\"year\":\"2004\"}]";
            else if (query.contains("action=get_series_info&series_id=7"))
                body = "{\"episodes\":{\"2\":[{\"id\":\"702\",\"title\":\"\"}],"
                        + "\"1\":[{\"id\":\"701\",\"episode_num\":2,\"title\":\"Pilot\",\"container_extension\":\"mkv\","
                        + "\"info\":{\"movie_image\":\"http://img/p.jpg\"}}]}}";
            else status = 404;
        } else if (path.equals("/list.m3u")) {
            // The playlist body is sent even when the status is 500. The cache-fallback test
            // therefore shows that the app rejects the response by its status and not by its body.
            status = playlistStatus;
            body = playlist();
        } else if (path.equals("/big.m3u")) {
            // A length of 0 makes HttpServer send a chunked body of unknown length, so the app
            // cannot tell the total size in advance.
            ex.sendResponseHeaders(200, 0);
            byte[] filler = ("#" + "x".repeat(1023) + "\n").getBytes(StandardCharsets.US_ASCII);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("#EXTM3U\n".getBytes(StandardCharsets.US_ASCII));
                // Each filler line is 1 + 1023 + 1 = 1025 bytes, and 21 × 1024 lines give
                // 22,041,600 bytes. That is above 20 × 1024 × 1024 = 20,971,520, the size the
                // "larger than 20 MB" message refers to.
                for (int i = 0; i < 21 * 1024; i++) out.write(filler);
            } catch (java.io.IOException clientGaveUp) {
                // the app stops reading at its limit
            }
            // Returns early because headers and body were already sent here; the shared send below
            // would fail on a second sendResponseHeaders.
            return;
        } else if (path.equals("/slow.m3u")) {
            // The head is 9 + 102,400 + 1 = 102,410 bytes and the tail 38 bytes. The declared
            // length is therefore 204,858 bytes, and the first write delivers about 49.99 % of it.
            // The test's regex accepts a one- or two-digit percentage for this reason.
            byte[] head = ("#EXTM3U\n#" + "x".repeat(100 * 1024) + "\n").getBytes(StandardCharsets.US_ASCII);
            byte[] tail = "#EXTINF:-1,Slow\nhttp://127.0.0.1/1.ts\n".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, 2L * head.length + tail.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(head);
                // The flush pushes the first half to the client before the thread blocks, so the
                // app sees partial progress and not nothing.
                out.flush();
                // An interrupt here ends the handler quietly through the catch below; the rest of
                // the body is never sent.
                release.await();
                out.write(head);
                out.write(tail);
            } catch (InterruptedException stopped) {
                // the test has ended
            }
            return;
        } else if (path.equals("/sports")) {
            body = "{\"events\":null}";
        } else {
            status = 404;
        }
        // A body of null becomes empty, and length -1 tells HttpServer that no body follows. The
        // response stream is only opened when there is something to write.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    /**
     * Builds the M3U fixture. It starts with a byte-order mark, and its url-tvg lists two guides,
     * an absolute URL and a bare name. The first entry's group title contains a comma, and a
     * following EXTVLCOPT sets its user agent. The second entry has an empty title after the comma
     * and a relative path. With link base/list.m3u, "movies/2.m3u8" resolves to base/movies/2.m3u8
     * and the name comes from tvg-name.
     */
    private String playlist() {
        return "\uFEFF#EXTM3U url-tvg=\"" + base + "/guide.xml, other.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"news.uk\" tvg-logo=\"" + base + "/news.png\" group-title=\"News, Local\",News One\n"
                + "#EXTVLCOPT:http-user-agent=TestAgent\n"
                + base + "/stream/1.ts\n"
                + "#EXTINF:-1 tvg-name=\"Fallback\" group-title=\"Films\",\n"
                + "movies/2.m3u8\n";
    }

    /**
     * Runs up to 1200 rounds of idling the main looper plus a real 25 ms sleep, about 30 s of wall
     * time. Real sleeps are needed because the fetches run on background threads. A last idle runs
     * posted results before the assertion fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    private String status() {
        // The login screen's status line, where every load error and hint in these tests is read
        // from.
        return login.statusText.getText().toString();
    }

    /** Presses CONNECT and waits until the load ends, in success (home page) or in a message. */
    private void connect() throws InterruptedException {
        login.connectButton.performClick();
        // && binds before ||. The load has ended once no schedule is pending and the button is
        // enabled again (failure), or once page index 2, the home page, is reached (success).
        waitFor(() -> login.pendingSchedule == null && login.connectButton.isEnabled() || activity.state.pageIndex == 2);
    }

    private void xtreamLogin(String serverText) throws InterruptedException {
        // Credentials are fixed to bob and p@ss, the only pair the server accepts; any other pair
        // gets 401.
        login.serverField.setText(serverText);
        login.usernameField.setText("bob");
        login.passwordField.setText("p@ss");
        connect();
    }

    private void loggedIn() throws InterruptedException {
        xtreamLogin(base);
        // Fails the test at once if the login did not reach the home page, so later steps start
        // logged in.
        assertEquals(2, activity.state.pageIndex);
    }

    private void m3u(String link) throws InterruptedException {
        // Selects the M3U tab before filling the field, so CONNECT takes the playlist path and not
        // the Xtream path.
        login.m3uTab.performClick();
        login.m3uField.setText(link);
        connect();
    }

    @Test
    public void m3uPlaylistLoadsChannelsAndFallsBackToItsEncryptedCache() throws Exception {
        String link = base + "/list.m3u";
        m3u(link);
        AppState state = activity.state;
        assertEquals(2, state.pageIndex);
        assertTrue(state.isM3u);
        List<ChannelInfo> channels = new ArrayList<>(state.channels);
        assertEquals(2, channels.size());
        ChannelInfo news = channels.get(0), film = channels.get(1);
        assertEquals("News One", news.name);
        assertEquals("News, Local", news.group);
        assertEquals(base + "/news.png", news.logo);
        assertEquals("news.uk", news.epgId);
        assertEquals("TestAgent", news.userAgent);
        assertEquals(base + "/stream/1.ts", news.url);
        assertEquals("Fallback", film.name);
        assertEquals("Films", film.group);
        assertEquals(base + "/movies/2.m3u8", film.url);
        assertEquals("", film.userAgent);
        assertTrue(news.key.startsWith("m3u:") && !news.key.equals(film.key));
        assertEquals(base + "/guide.xml", PlaylistLoader.guideUrlByPlaylist.get(link));
        SharedPreferences prefs = activity.getSharedPreferences("nova_services", 0);
        assertEquals(TaggedHelper.buildCacheKey("m3u", link), prefs.getString("last_service", ""));

        // The cached copy is encrypted; a server error on the next load falls back to it.
        File cache = IptvUtils.cacheFileFor(activity, link);
        // Reading the file as ISO-8859-1 maps every byte to one character, so a plain channel name
        // stored anywhere in the cache would show up as text.
        assertFalse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.ISO_8859_1).contains("News One"));
        playlistStatus = 500;
        // The channels are cleared before the second load, so names found afterwards can only have
        // come from the cached copy.
        state.channels.clear();
        login.buildLoginLayout();
        m3u(link);
        assertEquals(2, state.pageIndex);
        assertEquals(Arrays.asList("News One", "Fallback"), names(state.channels));
    }

    @Test
    public void httpsPlaylistThatFailsTlsIsNotRetriedOverHttp() throws Exception {
        AtomicInteger plainRequests = new AtomicInteger();
        try (ServerSocket plain = tlsRefusingPort(false, plainRequests)) {
            m3u("https://127.0.0.1:" + plain.getLocalPort() + "/list.m3u");
            // Stays on page 1 with a message, and the counter proves no plain request followed the
            // failed TLS attempt. No service is saved either.
            assertEquals(1, activity.state.pageIndex);
            assertFalse(status().isEmpty());
            assertEquals(0, plainRequests.get());
            assertTrue(activity.accountScreen.services.isEmpty());
        }
    }

    /** A plain HTTP port that cuts off TLS hellos, with a reset if asked, and answers plain requests with the playlist. */
    private ServerSocket tlsRefusingPort(boolean reset, AtomicInteger plainRequests) throws Exception {
        // Bound to loopback with a backlog of 5. The caller closes it through try-with-resources,
        // which also stops the accept thread.
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Serves connections one at a time. A first byte of 0x16 is a TLS handshake record, and
        // such a connection is closed without any reply. Any other first byte is treated as a
        // plain HTTP request.
        new Thread(() -> {
            while (true) {
                try (Socket socket = plain.accept()) {
                    InputStream in = socket.getInputStream();
                    if (in.read() == 0x16) {
                        // Linger on with a timeout of 0 makes the close send a reset instead of a
                        // normal shutdown, which is the case the Xtream test asks for.
                        if (reset) socket.setSoLinger(true, 0);
                        // continue leaves the try-with-resources block, so the socket is closed
                        // before the next accept.
                        continue;
                    }
                    plainRequests.incrementAndGet();
                    while (!new String(in.readNBytes(in.available()), StandardCharsets.ISO_8859_1).isEmpty()) Thread.sleep(10);
                    byte[] body = playlist().getBytes(StandardCharsets.UTF_8);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(body);
                } catch (Exception closed) {
                    // accept throws once the test closes the ServerSocket, and that exception ends
                    // the thread.
                    return;
                }
            }
        }).start();
        return plain;
    }

    @Test
    public void progressIsShownWhileAPlaylistDownloads() throws Exception {
        login.m3uTab.performClick();
        login.m3uField.setText(base + "/slow.m3u");
        login.connectButton.performClick();
        // Polls up to 300 times, advancing the main looper 100 ms per round, until the progress
        // bar leaves 0. The server is still parked on the latch at that point.
        for (int i = 0; i < 300 && login.progressBar.getProgress() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, login.progressBar.getVisibility());
        assertTrue(login.progressBar.getProgress() > 0 && login.progressBar.getProgress() < 1000);
        // (?s) lets .* cross newlines. The percentage must be 1 to 99 and the elapsed line must
        // follow, matching the half-sent body.
        assertTrue(status(), status().matches("(?s)Downloading playlist  ·  [1-9]\\d?%\n\\d+s elapsed.*"));
        assertEquals("LOADING PLAYLIST…", login.connectButton.getText().toString());
        // Releasing the latch lets the handler send the second half and the tail, so the load can
        // finish with the single "Slow" channel.
        release.countDown();
        waitFor(() -> activity.state.pageIndex == 2);
        assertEquals(View.GONE, login.progressBar.getVisibility());
        assertEquals(Arrays.asList("Slow"), names(activity.state.channels));
    }

    @Test
    public void m3uErrorsAreShownOnTheLoginScreen() throws Exception {
        // A link without a scheme is rejected before any request is made.
        m3u("127.0.0.1/list.m3u");
        assertEquals("Enter a full http:// or https:// M3U link.", status());
        // A link with a space is still sent, and its failure is shown.
        m3u(base + "/missing list.m3u");
        assertEquals("Playlist request returned HTTP 404.", status());
        // The 21 MiB stream checks the size limit, and the button label is restored after each
        // failure.
        m3u(base + "/big.m3u");
        assertEquals("Playlist is larger than 20 MB.", status());
        assertEquals(1, activity.state.pageIndex);
        assertEquals("CONNECT  →", login.connectButton.getText().toString());
    }

    @Test
    public void xtreamLoginLoadsCategoriesAndChannels() throws Exception {
        // The trailing slash is dropped: state.server equals base without it.
        xtreamLogin(base + "/");
        AppState state = activity.state;
        assertEquals(2, state.pageIndex);
        assertFalse(state.isM3u);
        assertEquals(base, state.server);
        assertEquals("bob", state.username);
        LinkedHashMap<String, String> live = new LinkedHashMap<>();
        live.put("News", "1");
        live.put("Sports", "2");
        // Map equality ignores order, so this checks the labels and ids only, with " Sports "
        // stored trimmed.
        assertEquals(live, new LinkedHashMap<>(state.liveCategoryIdByLabel));
        assertEquals("10", state.movieCategoryIds.get("Action"));
        List<ChannelInfo> news = (List<ChannelInfo>) state.liveChannelsByCategory.get("News");
        ChannelInfo bbc = news.get(0);
        assertEquals("BBC One", bbc.name);
        // The password is percent-encoded inside the stream path, and each live stream gets both a
        // .ts and an .m3u8 form.
        assertEquals(base + "/live/bob/p%40ss/101.ts", bbc.url);
        assertEquals(base + "/live/bob/p%40ss/101.m3u8", bbc.hlsUrl);
        assertEquals("http://img/bbc.png", bbc.logo);
        assertEquals("bbc1.uk", bbc.epgId);
        assertEquals("News", bbc.group);
        ChannelInfo sports = ((List<ChannelInfo>) state.liveChannelsByCategory.get("Sports")).get(0);
        // A stream with an empty name is called "Channel " plus its stream id, and its ftp icon
        // comes back as an empty logo.
        assertEquals("Channel 102", sports.name);
        assertEquals("", sports.logo);
        assertEquals(2, state.liveChannelsByCategory.size());
        assertEquals(TaggedHelper.buildCacheKey(base, "bob"),
                activity.getSharedPreferences("nova_services", 0).getString("last_service", ""));
    }

    @Test
    public void xtreamLoginErrorsAreShownOnTheLoginScreen() throws Exception {
        xtreamLogin("");
        assertEquals("Enter your Xtream URL or server address.", status());
        account = "{\"user_info\":{\"auth\":0}}";
        xtreamLogin(base);
        assertEquals("The service did not accept this login. Check the URL and account details.", status());
        // This exp_date is smaller than the one in OK_ACCOUNT, and the screen reports the account
        // as expired.
        account = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"1600000000\"}}";
        xtreamLogin(base);
        assertTrue(status(), status().startsWith("Your IPTV account is expired or disabled. It expired on "));
        account = "<html>Welcome</html>";
        xtreamLogin(base);
        assertEquals("The provider returned an unexpected account response. Check the server address and account details.", status());
        // The account body stays the HTML text, yet the message names HTTP 403, so the status is
        // reported even though the body is not JSON.
        accountStatus = 403;
        xtreamLogin(base);
        assertEquals("The provider rejected the account request (HTTP 403). Check the username and password.", status());
        // An HTTPS address whose connection is reset is not tried again over plain HTTP.
        AtomicInteger plainRequests = new AtomicInteger();
        // Here the helper resets TLS connections instead of closing them; again no plain request
        // may follow.
        try (ServerSocket plain = tlsRefusingPort(true, plainRequests)) {
            xtreamLogin("https://127.0.0.1:" + plain.getLocalPort());
            assertFalse(status().isEmpty());
            assertEquals(0, plainRequests.get());
        }
        assertEquals(1, activity.state.pageIndex);
        assertTrue(activity.accountScreen.services.isEmpty());
    }

    @Test
    public void seriesCategoriesSeriesAndEpisodes() throws Exception {
        loggedIn();
        ListScreen series = activity.seriesScreen;
        // The category whose id is empty is dropped, leaving only Drama.
        activity.openCategory(6);
        waitFor(() -> !series.loading);
        assertEquals(1, series.categories.size());
        assertEquals("Drama", ((String[]) series.categories.get(0))[1]);
        clickRow(0);
        waitFor(() -> !series.loading);
        assertEquals(1, series.level);
        String[] first = (String[]) series.seriesList.get(0), second = (String[]) series.seriesList.get(1);
        // A series without a year gets an empty year. The two series come back in the reverse of
        // the server's order.
        assertEquals(Arrays.asList("7", "Lost", "2004"), Arrays.asList(first));
        assertEquals(Arrays.asList("8", "Nameless", ""), Arrays.asList(second));
        clickRow(0);
        waitFor(() -> !series.loading);
        // Season 1 comes first although the server lists season 2 first. An empty title becomes
        // "Episode 1", and the episode with no container extension is given .mp4.
        assertEquals(Arrays.asList("Lost · S01 E02 Pilot", "Lost · S02 E01 Episode 1"), names(series.episodes));
        ChannelInfo pilot = (ChannelInfo) series.episodes.get(0);
        assertEquals(base + "/series/bob/p%40ss/701.mkv", pilot.url);
        assertEquals("http://img/p.jpg", pilot.logo);
        assertEquals(base + "/series/bob/p%40ss/702.mp4", ((ChannelInfo) series.episodes.get(1)).url);
    }

    @Test
    public void movieCategoryListAndMovieInfo() throws Exception {
        loggedIn();
        AppState state = activity.state;
        activity.openCategory(2);
        activity.movieBrowserScreen.selectCategory("Action");
        waitFor(() -> !state.visibleChannels.isEmpty());
        ChannelInfo movie = (ChannelInfo) state.visibleChannels.get(0);
        assertEquals("Heat (1995)", movie.name);
        assertEquals(base + "/movie/bob/p%40ss/55.mkv", movie.url);
        // The year is taken from the "(1995)" at the end of the movie name.
        assertEquals(1995, movie.year);
        assertEquals("Action", movie.group);
        boolean[] done = {false};
        // The callback sets done[0], and waitFor then finds the plot in detailsCache under the
        // movie's key.
        activity.movieBrowserScreen.loadDetailsThen(movie, () -> done[0] = true);
        waitFor(() -> done[0]);
        assertEquals("A heist.", activity.movieBrowserScreen.detailsCache.get(movie.key).optString("plot"));
    }

    @Test
    public void savedServicesAreStoredEncryptedAndReadBackAtStart() throws Exception {
        loggedIn();
        SharedPreferences prefs = activity.getSharedPreferences("nova_services", 0);
        String stored = prefs.getString("services", "");
        // Neither the user name, the password nor the server address appears in the stored text,
        // so all three fields are stored encrypted.
        assertFalse(stored, stored.contains("bob") || stored.contains("p@ss") || stored.contains("127.0.0.1"));
        JSONObject entry = new JSONArray(stored).getJSONObject(0);
        assertTrue(entry.getString("password").startsWith("enc1:"));
        assertEquals("xtream", entry.getString("type"));
        // A legacy plain entry is re-saved encrypted; an entry that no longer decrypts needs a new login.
        JSONArray services = new JSONArray(stored)
                .put(new JSONObject().put("server", base + "/list.m3u").put("type", "m3u"))
                .put(new JSONObject().put("server", "enc1:AAAAAAAAAAAAAAAAAAAAAAAAAAAA").put("username", "x").put("password", "y"));
        // The Xtream entry's stored allowInsecureHttp flag outlives the re-save and the reconnect.
        services.getJSONObject(0).put("allowInsecureHttp", true);
        // Appends a plain M3U entry and an entry that no longer decrypts, then flags the first
        // entry allowInsecureHttp, before a fresh activity reads the store.
        prefs.edit().putString("services", services.toString()).commit();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        new RefreshTask(next, 2).run();
        List<SavedService> loaded = next.accountScreen.services;
        assertEquals(3, loaded.size());
        assertEquals("p@ss", loaded.get(0).password);
        assertTrue(loaded.get(1).isM3u);
        assertTrue(loaded.get(2).needsRelogin);
        assertTrue(loaded.get(0).allowInsecureHttp);
        // Once rewritten by the load, the store holds no plain copy of the M3U link.
        assertFalse(prefs.getString("services", "").contains("list.m3u"));
        // The last used service is filled in and reconnects on its own.
        LoginScreen nextLogin = next.loginScreen;
        assertEquals(base, nextLogin.serverField.getText().toString());
        waitFor(() -> next.state.pageIndex == 2);
        assertEquals("bob", next.state.username);
        // Deleting a saved service drops it from the store and forgets it as the last one.
        SavedService xtream = next.accountScreen.findService(TaggedHelper.buildCacheKey(base, "bob"));
        assertTrue(xtream.allowInsecureHttp && prefs.getString("services", "").contains("\"allowInsecureHttp\":true"));
        // Invoked like a dialog button with a null dialog. The store drops to two entries and
        // last_service is removed.
        new ServiceRemover(next.accountScreen, xtream, nextLogin).onClick(null, 0);
        assertEquals(2, new JSONArray(prefs.getString("services", "")).length());
        assertFalse(prefs.contains("last_service"));
    }

    @Test
    public void pastedGetPhpLinkFillsTheXtreamFields() throws Exception {
        login.setM3uMode(true);
        // The pasted link has backslash-escaped slashes, and the screen still splits it into
        // server, user and password. It also switches the screen out of M3U mode.
        login.serverField.setText("http\\:\\/\\/tv.example:8080\\/get.php?username=ann&password=s3cret&type=m3u");
        assertEquals("http://tv.example:8080", login.serverField.getText().toString());
        assertEquals("ann", login.usernameField.getText().toString());
        assertEquals("s3cret", login.passwordField.getText().toString());
        assertFalse(login.m3uMode);
        assertEquals("Xtream login detected. Review the details and connect.", status());
        login.usernameField.setText("");
        // A get.php link that carries only a user name leaves the cleared user field empty.
        login.serverField.setText("http://tv.example/get.php?username=zed");
        assertEquals("", login.usernameField.getText().toString());
    }

    private void clickRow(int position) {
        // Clicks the first ListView found in a depth-first walk of the decor view. It passes a
        // null row view, with position and id both set to the index.
        ListView list = findList(activity.getWindow().getDecorView());
        list.performItemClick(null, position, position);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Casts each item to ChannelInfo, so it works only on lists of channels or episodes, which
     * hold ChannelInfo objects.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) names.add(((ChannelInfo) item).name);
        return names;
    }
}
