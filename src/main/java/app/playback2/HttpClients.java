package app.playback2;

import java.util.concurrent.TimeUnit;

import app.net.HttpClient;
import app.net.HttpClientBuilder;

/**
 * Four shared clients, built once when the class loads. Each derived client starts from another's
 * builder and sets its own timeouts.
 */
public abstract class HttpClients {

    public static final HttpClient standardClient;

    public static final HttpClient quickClient;

    public static final HttpClient probeClient;

    public static final HttpClient streamClient;

    static {
        HttpClientBuilder standardBuilder = new HttpClientBuilder();
        standardBuilder.enabled = false;
        standardBuilder.connectTimeout(18, TimeUnit.SECONDS);
        standardBuilder.readTimeout(60, TimeUnit.SECONDS);
        standardClient = new HttpClient(standardBuilder);

        // The quick client uses the same 18 s connect timeout as the standard one, but a 30 s read
        // timeout instead of 60 s.
        HttpClientBuilder quickBuilder = standardClient.newBuilder();
        quickBuilder.connectTimeout(18, TimeUnit.SECONDS);
        quickBuilder.readTimeout(30, TimeUnit.SECONDS);
        quickClient = new HttpClient(quickBuilder);

        // The probe client fails fast: 5 s to connect, 8 s to read.
        HttpClientBuilder probeBuilder = standardClient.newBuilder();
        probeBuilder.connectTimeout(5, TimeUnit.SECONDS);
        probeBuilder.readTimeout(8, TimeUnit.SECONDS);
        probeClient = new HttpClient(probeBuilder);

        // The stream client starts from the probe client's builder but overrides both timeouts: 15
        // s connect, 120 s read.
        HttpClientBuilder streamBuilder = probeClient.newBuilder();
        streamBuilder.connectTimeout(15, TimeUnit.SECONDS);
        streamBuilder.readTimeout(120, TimeUnit.SECONDS);
        streamClient = new HttpClient(streamBuilder);
    }
}
