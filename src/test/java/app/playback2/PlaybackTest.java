package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.TaggedHelper;
import standin.AndroidKeyStoreStandIn;
import tv.nova.player.MainActivity;

/**
 * Playback through the PlayerHost that MainActivity builds (the licence gate stays up), against
 * streams served by a local HTTP server. The media are small WAV files (the extractors sniff the
 * content, so a ".ts" or ".mp4" URL may serve one). The main looper is paused: the clock is
 * advanced in 20 ms steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private HttpServer server;
    private String base;
    /** path -> {status, body}; anything else is 404. */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /** "path user-agent referer" per request */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerHost host;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + exchange.getRequestHeaders().getFirst("Referer"));
            Object[] route = routes.getOrDefault(path, new Object[] {404, new byte[0]});
            byte[] body = route[1] instanceof Supplier ? ((Supplier<byte[]>) route[1]).get() : (byte[]) route[1];
            exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        host = activity.playerHost;
    }

    @After
    public void tearDown() {
        host.releasePlayer();
        server.stop(0);
    }

    /** A live channel plays its HLS form, fetched with the channel's user agent and referer, with the preset's live window. */
    @Test
    public void liveChannelPlaysHlsWithItsHeadersAndLiveSettings() {
        serve("/1.m3u8", 200, playlist("seg1.wav", false));
        serve("/seg1.wav", 200, wav(1));
        ChannelInfo channel = live("1", "TestAgent/1", "http://ref.example/");
        // As CatalogScreen does: an embedded view attached to the host.
        activity.state.playerView = new PlayerView(activity);
        host.configureController(activity.state.playerView);
        host.play(channel);

        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY, 3000));
        assertSame(player(), activity.state.playerView.getPlayer());
        assertEquals(base + "/1.m3u8", host.livePlayback.currentUrl);
        assertEquals("/1.m3u8 TestAgent/1 http://ref.example/", requests.get(0));
        MediaItem item = player().getCurrentMediaItem();
        assertEquals(MimeTypes.APPLICATION_M3U8, item.localConfiguration.mimeType);
        // Auto smoothness starts on fallbackMode 1, "Balanced": 15 s behind live, 10 s to 30 s.
        assertEquals(15000, item.liveConfiguration.targetOffsetMs);
        assertEquals(10000, item.liveConfiguration.minOffsetMs);
        assertEquals(30000, item.liveConfiguration.maxOffsetMs);
        assertTrue(prefs().getString("working_formats", "").contains("\"live:1\":\"hls\""));
        // A live item has no seeking: the controls the host looks up by number are hidden.
        assertEquals(View.INVISIBLE, activity.state.playerView.findViewById(2131296339).getVisibility());
        assertEquals(View.GONE, activity.state.playerView.findViewById(2131296317).getVisibility());
    }

    /** A plain stream (no HLS form) plays without live settings, with the app's own user agent and no referer. */
    @Test
    public void plainStreamPlaysWithoutLiveSettingsAndDefaultAgent() {
        serve("/2.ts", 200, wav(1));
        host.play(new ChannelInfo("Two", base + "/2.ts", "live:2", "", "News"));

        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY, 3000));
        assertEquals("/2.ts NovaTV/1.1.14 (Fire TV) null", requests.get(0));
        MediaItem item = player().getCurrentMediaItem();
        assertNull(item.localConfiguration.mimeType);
        assertEquals(C.TIME_UNSET, item.liveConfiguration.targetOffsetMs);
        // The 480p quality cap follows the stream about to play: none for a plain one, 480p for the HLS channel next.
        prefs().edit().putInt("quality_override", 1).commit();
        host.play(new ChannelInfo("Two", base + "/2.ts", "live:2", "", "News"));
        assertEquals(Integer.MAX_VALUE, player().getTrackSelectionParameters().maxVideoHeight);
        host.play(live("1", "", ""));
        assertEquals(480, player().getTrackSelectionParameters().maxVideoHeight);
    }

    /** A DASH stream gets media3's DASH source, with the live window of the preset asked for. */
    @Test
    public void dashStreamGetsDashSourceWithPresetLiveWindow() {
        MediaSource source = PlaybackFormats.createMediaSource(activity, base + "/16.mpd", 0, null, false);

        assertTrue(source instanceof DashMediaSource);
        assertEquals(MimeTypes.APPLICATION_MPD, source.getMediaItem().localConfiguration.mimeType);
        assertEquals(5000, source.getMediaItem().liveConfiguration.targetOffsetMs);
    }

    /** An HLS form that fails before it is ready switches to the TS form, which is remembered for the next play. */
    @Test
    public void failingHlsFallsBackToTsAndIsRemembered() {
        serve("/3.m3u8", 200, playlist("bad.bin", true));
        serve("/bad.bin", 200, "not a media file at all".getBytes(StandardCharsets.UTF_8));
        serve("/3.ts", 200, wav(1));
        ChannelInfo channel = live("3", "", "");
        host.play(channel);

        // Well inside the 5 s start timer, so it is the player's error that switches.
        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY, 4000));
        assertEquals(base + "/3.ts", host.livePlayback.currentUrl);
        assertTrue(requests.toString().contains("/3.ts"));
        assertEquals(base + "/3.ts", host.resolveUrl(channel));
    }

    /** An HLS form still not ready after 5 s switches to the TS form. */
    @Test
    public void hlsNotReadyWithinFiveSecondsSwitchesToTs() {
        serve("/9.ts", 200, wav(1));
        host.play(live("9", "", ""));

        // The playlist's 404 is retried by the loader for longer than the start timer waits.
        await(() -> false, 4900);
        assertEquals(base + "/9.m3u8", host.livePlayback.currentUrl);
        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY
                && host.livePlayback.currentUrl.equals(base + "/9.ts"), 3000));
    }

    /**
     * A live stream refused for its connection limit says so and reconnects after a fixed 2.5 s;
     * a server error then reconnects with a doubled back-off; the stream plays once the server answers.
     */
    @Test
    public void liveStreamReconnectsOnConnectionLimitAndServerError() {
        serve("/4.ts", 429, "max connections reached".getBytes(StandardCharsets.UTF_8));
        host.play(new ChannelInfo("Four", base + "/4.ts", "live:4", "", "News"));

        assertTrue(await(() -> host.livePlayback.totalReconnects == 1, 10000));
        assertTrue(ShadowToast.showedToast("The provider has reached its connection limit. Retrying shortly."));
        assertTrue(logged("reason=connection_limit_http_429 attempt=1/5 delayMs=2500"));
        serve("/4.ts", 503, new byte[0]);
        assertTrue(await(() -> host.livePlayback.totalReconnects == 2, 12000));
        assertTrue(logged("reason=http_503 attempt=2/5 delayMs=3000"));
        serve("/4.ts", 200, wav(1));
        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY, 4000));
    }

    /** A movie the server refuses is retried twice, then the refusal is shown. */
    @Test
    public void refusedMovieRetriesTwiceThenShowsMessage() {
        host.play(new ChannelInfo("Film", base + "/movie/5.mp4", "movie:5", "", "Movies"));

        assertTrue(await(() -> ShadowToast.showedToast("The server refused this video (not available or login limit reached)."
                + " Press Back and try another title."), 25000));
        assertTrue(ShadowToast.showedToast("Playback problem, retrying (1/2)..."));
        assertTrue(ShadowToast.showedToast("Playback problem, retrying (2/2)..."));
    }

    /** A movie resumes from its saved position, and the position reached is saved to history on pause. */
    @Test
    public void movieResumesAndSavesItsPosition() {
        serve("/movie/6.mp4", 200, wav(90));
        // Wired as the start-up (RefreshTask) wires them: the services store and the history.
        activity.getSharedPreferences("nova_services", 0).edit().putString("last_service", "svc").commit();
        activity.accountScreen.store = new TaggedHelper(activity, 26);
        host.positionStore = new HistoryStore(activity.getSharedPreferences("nova_history", 0));
        host.positionStore.record("movie:6", "Film", base + "/movie/6.mp4", "svc", "", "Movies", true);
        host.positionStore.updateProgress(25_000, 90_000, "movie:6");
        host.play(new ChannelInfo("Film", base + "/movie/6.mp4", "movie:6", "", "Movies"));

        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY, 3000));
        assertTrue(player().getCurrentPosition() >= 25_000);
        player().seekTo(40_000);
        controller.pause();
        HistoryEntry entry = host.positionStore.findEntry("movie:6");
        assertTrue(entry.position >= 40_000 && entry.position < 45_000);
        assertEquals(90_000, entry.duration);
        // Written in the background: a store read afresh finds it.
        assertTrue(await(() -> {
            HistoryEntry stored = new HistoryStore(activity.getSharedPreferences("nova_history", 0)).findEntry("movie:6");
            return stored != null && stored.position == entry.position;
        }, 2000));
    }

    /** A movie plays fullscreen, where the media keys seek by 10 s and a held key seeks once. */
    @Test
    public void mediaKeysSeekFullscreenMovie() {
        serve("/movie/7.mp4", 200, wav(60));
        host.playFullscreen(new ChannelInfo("Film", base + "/movie/7.mp4", "movie:7", "", "Movies"));
        assertTrue(await(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 3000));
        assertTrue(host.fullscreen);
        player().pause();
        long start = player().getCurrentPosition();

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        assertEquals(start + 10_000, player().getCurrentPosition());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 1)));
        assertEquals(start + 10_000, player().getCurrentPosition());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND)));
        assertEquals(start, player().getCurrentPosition());
        // The controls hide 5 s after the last key; in fullscreen the view then shows video only.
        assertTrue(activity.state.playerView.getUseController());
        assertTrue(await(() -> !activity.state.playerView.getUseController(), 5100));
    }

    /** A stream that has not started after 30 s gets a message. */
    @Test
    public void streamNotStartedAfter30sShowsMessage() {
        serve("/14.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:1\n".getBytes(StandardCharsets.UTF_8));
        host.play(new ChannelInfo("Fourteen", base + "/14.m3u8", "live:14", "", "News"));

        assertTrue(await(() -> ShadowToast.showedToast("Video is taking too long to start."
                + " Check your connection or press Back and try another title."), 30100));
        assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
    }

    /** With the debug overlay on, fullscreen playback shows the stream's type and stats, refreshed every second. */
    @Test
    public void debugOverlayShowsStreamStats() {
        serve("/movie/11.mp4", 200, wav(60));
        prefs().edit().putBoolean("debug_overlay", true).commit();
        host.playFullscreen(new ChannelInfo("Film", base + "/movie/11.mp4", "movie:11", "", "Movies"));
        assertTrue(await(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 3000));

        assertTrue(await(() -> host.debugOverlay.getText().toString().startsWith("Type Progressive  ·  Buffer "), 1100));
        assertTrue(host.debugOverlay.getText().toString().contains("Reconnects 0"));
    }

    /**
     * Under Auto smoothness, a live stream that stalls twice raises the buffering preset for the
     * next channel and says so.
     */
    @Test
    public void repeatedLiveStallsRaiseAutoSmoothness() {
        // A live playlist that gains a 2 s segment of 16-bit PCM each time it is read.
        AtomicInteger reads = new AtomicInteger();
        routes.put("/13.m3u8", new Object[] {200, (Supplier<byte[]>) () -> {
            StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 1, n = reads.incrementAndGet(); i <= n; i++) text.append("#EXTINF:2,\n").append(i).append(".pcm\n");
            return text.toString().getBytes(StandardCharsets.UTF_8);
        }});
        byte[] header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(Integer.MAX_VALUE).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE - 36).array();
        byte[] first = new byte[44 + 32000];
        System.arraycopy(header, 0, first, 0, 44);
        serve("/1.pcm", 200, first);
        for (int i = 2; i < 30; i++) serve("/" + i + ".pcm", 200, new byte[32000]);
        host.play(new ChannelInfo("Thirteen", base + "/13.m3u8", "live:13", "", "News"));

        assertTrue(await(() -> host.rebuffers == 2, 20000));
        assertEquals(2, host.fallbackMode);
        assertTrue(ShadowToast.showedToast("Auto smoothness raised to Smooth for this session; applies on the next channel."));
    }

    /** A video this device cannot decode is named in a message. */
    @Test
    public void undecodableVideoIsReported() {
        // A Matroska file with one VP8 video track (no decoder here) and the start of a cluster.
        byte[] unknownSize = {1, -1, -1, -1, -1, -1, -1, -1};
        byte[] tracks = el(0x1654AE6B, el(0xAE, el(0xD7, 1), el(0x73C5, 1), el(0x83, 1),
                el(0x86, "V_VP8".getBytes(StandardCharsets.US_ASCII)), el(0xE0, el(0xB0, 0x01, 0x40), el(0xBA, 0xF0))));
        serve("/movie/15.mkv", 200, concat(el(0x1A45DFA3, el(0x4282, "webm".getBytes(StandardCharsets.US_ASCII))),
                new byte[] {0x18, 0x53, -128, 0x67}, unknownSize, el(0x1549A966, el(0x2AD7B1, 0x0F, 0x42, 0x40)), tracks,
                new byte[] {0x1F, 0x43, -74, 0x75}, unknownSize, el(0xE7, 0)));
        host.play(new ChannelInfo("Film", base + "/movie/15.mkv", "movie:15", "", "Movies"));

        assertTrue(await(() -> ShadowToast.showedToast("This device cannot decode the video (320x240 video/x-vnd.on2.vp8). Audio only."), 3000));
    }

    /** The phone player page plays in its own view, and leaving the app while it plays enters picture-in-picture. */
    @Test
    public void phonePlayerPageEntersPictureInPictureOnLeaving() {
        serve("/10.ts", 200, wav(60));
        PlayerOverlay page = activity.playerOverlay;
        page.setStreamAndPlay(new ChannelInfo("Ten", base + "/10.ts", "live:10", "", "News"), new ArrayList());

        assertTrue(await(() -> player().isPlaying(), 3000));
        assertSame(player(), page.playerView.getPlayer());
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    /** Leaving the app releases the player; coming back plays the same channel again. */
    @Test
    public void stopReleasesAndStartReplaysChannel() {
        serve("/12.ts", 200, wav(60));
        activity.playerOverlay.setStreamAndPlay(new ChannelInfo("Twelve", base + "/12.ts", "live:12", "", "News"), new ArrayList());
        assertTrue(await(() -> player().getPlaybackState() == Player.STATE_READY, 3000));

        controller.pause().stop();
        assertNull(player());
        controller.restart();
        assertTrue(await(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 3000));
        assertEquals(base + "/12.ts", host.livePlayback.currentUrl);
    }

    private ExoPlayer player() {
        return host.livePlayback.player;
    }

    private ChannelInfo live(String id, String agent, String referer) {
        return new ChannelInfo("Channel " + id, base + "/" + id + ".m3u8", "live:" + id, "", "News",
                base + "/" + id + ".m3u8", base + "/" + id + ".ts", "", agent, referer);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("nova_playback", 0);
    }

    private void serve(String path, int status, byte[] body) {
        routes.put(path, new Object[] {status, body});
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NovaLivePlayback")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Advances the clock 20 ms at a time (main looper and player thread) until done or fakeMs have passed. */
    private static boolean await(BooleanSupplier done, long fakeMs) {
        for (long t = 0; t < fakeMs && !done.getAsBoolean(); t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    /** A Matroska element: its id's bytes, a one-byte size, the content. */
    private static byte[] el(int id, byte[]... content) {
        byte[] body = concat(content);
        byte[] head = new byte[] {(byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id};
        int skip = id > 0xFFFFFF ? 0 : id > 0xFFFF ? 1 : id > 0xFF ? 2 : 3;
        return concat(java.util.Arrays.copyOfRange(head, skip, 4), new byte[] {(byte) (0x80 | body.length)}, body);
    }

    private static byte[] el(int id, int... content) {
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) content[i];
        return el(id, bytes);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** A media playlist of one segment, live unless ended. */
    private static byte[] playlist(String segment, boolean ended) {
        return ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2,\n" + segment + "\n"
                + (ended ? "#EXT-X-ENDLIST\n" : "")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Silence as 8 kHz mono mu-law in a WAV file. No renderer here decodes it, so the player plays
     * it on its own clock, which follows the test's clock.
     */
    private static byte[] wav(int seconds) {
        int size = seconds * 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return b.array();
    }
}
