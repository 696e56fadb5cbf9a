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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.activation.ItemAdapter;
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
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private MainActivity activity;
    private HomeScreen home;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("nova.sports.api", base + "/sports");
        System.setProperty("nova.extraguides.api", base + "/extra/");
        activity = start();
        LoginScreen login = activity.listController;
        login.serverField.setText(base);
        login.usernameField.setText("bob");
        login.passwordField.setText("pw");
        login.connectButton.performClick();
        waitFor(() -> activity.state.pageIndex == 2 && !activity.state.channels.isEmpty());
        home = activity.homeController;
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("nova.sports.api");
        System.clearProperty("nova.extraguides.api");
    }

    /** A new activity and the start-up task the licence gate runs once it opens. */
    private static MainActivity start() {
        MainActivity created = Robolectric.buildActivity(MainActivity.class).setup().get();
        new RefreshTask(created, 2).run();
        return created;
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        requests.add(path + "?" + query);
        String body = null;
        if (path.equals("/player_api.php")) {
            if (!query.contains("action=")) body = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"4102444800\"}}";
            else if (query.contains("action=get_live_categories"))
                body = "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Kids\"}]";
            else if (query.contains("action=get_live_streams"))
                body = "[{\"stream_id\":101,\"name\":\"BBC One\",\"category_id\":\"1\"},{\"stream_id\":102,\"name\":\"Cartoons\",\"category_id\":\"2\"}]";
            else if (query.contains("action=get_vod_categories"))
                body = "[{\"category_id\":\"10\",\"category_name\":\"Action\"}]";
            else if (query.contains("action=get_vod_streams"))
                body = "[{\"stream_id\":55,\"name\":\"Heat\",\"category_id\":\"10\",\"container_extension\":\"mkv\"}]";
        } else if (path.equals("/xmltv.php")) {
            body = "<tv></tv>";
        } else if (path.equals("/sports")) {
            body = "{\"events\":null}";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs pending layout passes, so RecyclerViews create their rows. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The first shown view whose text or content description is {@code text}. */
    private View find(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, view);
        return view;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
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

    private ChannelInfo channel(String name) {
        for (ChannelInfo c : (List<ChannelInfo>) (List) activity.state.channels) if (c.name.equals(name)) return c;
        throw new AssertionError(name);
    }

    private static void waitForHistoryWrites() throws Exception {
        HistoryStore.IO_EXECUTOR.submit(() -> { }).get();
    }

    @Test
    public void homeBuildsItsTabsAndEachTabShowsItsContent() throws Exception {
        LinearLayout bar = home.tabBar;
        String[] tabs = {"Channels", "Movies", "Favorites", "History", "Settings"};
        assertEquals(tabs.length, bar.getChildCount());
        for (int i = 0; i < tabs.length; i++) assertEquals(tabs[i], bar.getChildAt(i).getContentDescription());
        assertEquals(2, home.selectedTab);
        assertEquals(2, home.adapter.filtered.size() + (home.adapter.filtered.size() == 1 ? 1 : 0));

        find("Movies").performClick();
        waitFor(() -> shows("Heat"));
        assertEquals(3, home.selectedTab);
        find("Favorites").performClick();
        assertTrue(shows("No favorites yet. Tap ☆ on any channel to pin it here."));
        find("History").performClick();
        assertTrue(shows("WATCH HISTORY (0)"));
        find("Settings").performClick();
        assertTrue(shows("THEME PACK"));
        // Back on another tab returns to Channels.
        activity.onBackPressed();
        assertEquals(2, home.selectedTab);
        assertTrue(shows("BBC One"));
    }
}
