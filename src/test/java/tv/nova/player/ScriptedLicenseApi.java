/*
 * Serves the licence API for tests. A single HttpServer context on a free loopback port handles
 * every path, logs each request, then replies with the answer scripted for that exact path. The
 * log and the answers use concurrent collections because the server thread writes while the test
 * thread scripts and reads. The constructor starts the server and sets nova.license.api, so it
 * must run before the app reads that property.
 */
package tv.nova.player;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixture: a licence API on 127.0.0.1 that answers each path as the test sets it (status, body,
 * extra headers; unset paths get 404) and records every request as "METHOD path|Authorization|body".
 * It is pointed at through the app's nova.license.api property. Also finds views by their text.
 */
public final class ScriptedLicenseApi implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ScriptedLicenseApi() throws IOException {
        // Port 0 asks the system for a free port, which is read back below; backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // A missing Authorization header is written as null in the record.
            requests.add(exchange.getRequestMethod() + " " + path + "|" + auth + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Unscripted paths get status 404, an empty body and no extra headers.
            Object[] answer = answers.getOrDefault(path, new Object[]{404, new byte[0], new String[0]});
            String[] headers = (String[]) answer[2];
            // Headers are taken as name/value pairs; an odd trailing name is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
            byte[] body = (byte[]) answer[1];
            // To HttpServer, -1 means no body, while 0 would mean a chunked body, so an empty
            // answer is sent as -1.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("nova.license.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public ScriptedLicenseApi answer(String path, int status, String body, String... headers) {
        return answer(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public ScriptedLicenseApi answer(String path, int status, byte[] body, String... headers) {
        // A later answer for the same path replaces the earlier one; the handler casts the array
        // back as status, body and headers.
        answers.put(path, new Object[]{status, body, headers});
        return this;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of idle, check and 50 ms sleep; the condition is tested right after each
        // idle, so a result posted from the network thread is seen.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /** The first view under root whose text contains text, or null. */
    public static TextView find(View root, String text) {
        // Depth-first; returns the first match, including views that are hidden.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
