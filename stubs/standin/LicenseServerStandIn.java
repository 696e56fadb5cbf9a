/*
 * Stand-in for the licence server (the licence API at https://license-api.example), which cannot be had
 * here. A small HTTP server on this machine that answers every path the app calls (POST /v1/activate,
 * POST /v1/trial, GET /v1/license, GET /v1/apk, GET /v1/update) with a refusal, always: HTTP 403 and a JSON "error"
 * message. It grants no licence, trial or update. The start and the tests point the app's
 * "nova.license.api" property at it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn implements AutoCloseable {
    public static final String MESSAGE = "This licence server stand-in refuses every request.";

    private final HttpServer server;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port. */
    public static LicenseServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            byte[] answer = ("{\"error\":\"" + MESSAGE + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return new LicenseServerStandIn(server);
    }

    /** The base address to give the app, e.g. http://127.0.0.1:41234. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
