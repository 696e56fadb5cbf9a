/*
 * Holds four shared OkHttp clients that are built once in the static initializer. Each later
 * client comes from newBuilder on an earlier one. It therefore inherits that client's settings,
 * such as followSslRedirects(false), and shares its connection pool and dispatcher. Only the
 * timeouts differ.
 */
package app.playback2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class HttpClients {

    public static final OkHttpClient standardClient;

    public static final OkHttpClient quickClient;

    public static final OkHttpClient probeClient;

    public static final OkHttpClient streamClient;

    static {
        OkHttpClient.Builder standardBuilder = new OkHttpClient.Builder();
        standardBuilder.followSslRedirects(false);
        standardBuilder.connectTimeout(18, TimeUnit.SECONDS);
        standardBuilder.readTimeout(60, TimeUnit.SECONDS);
        standardClient = standardBuilder.build();

        OkHttpClient.Builder quickBuilder = standardClient.newBuilder();
        quickBuilder.connectTimeout(18, TimeUnit.SECONDS);
        quickBuilder.readTimeout(30, TimeUnit.SECONDS);
        quickClient = quickBuilder.build();

        OkHttpClient.Builder probeBuilder = standardClient.newBuilder();
        probeBuilder.connectTimeout(5, TimeUnit.SECONDS);
        probeBuilder.readTimeout(8, TimeUnit.SECONDS);
        probeClient = probeBuilder.build();

        // Built from probeClient rather than standardClient, though probeClient adds nothing
        // beyond its timeouts. Both are overridden here (15 s connect, 120 s read).
        OkHttpClient.Builder streamBuilder = probeClient.newBuilder();
        streamBuilder.connectTimeout(15, TimeUnit.SECONDS);
        streamBuilder.readTimeout(120, TimeUnit.SECONDS);
        streamClient = streamBuilder.build();
    }
}
