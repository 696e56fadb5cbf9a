package app.playback2;

import app.core.ActionTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CacheLoadTask implements Runnable {
    public final HomeScreen host;
    public final String cacheKey;
    public final String cacheValue;
    public final String endpoint;
    public final String apiKey;
    public final String userAgent;
    public final String title;

    public CacheLoadTask(HomeScreen host, String cacheKey, String cacheValue, String endpoint, String apiKey, String userAgent, String title) {
        this.host = host;
        this.cacheKey = cacheKey;
        this.cacheValue = cacheValue;
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        this.userAgent = userAgent;
        this.title = title;
    }

    @Override
    public final void run() {
        String cacheKey = this.cacheKey;
        String cacheValue = this.cacheValue;
        String endpoint = this.endpoint;
        String apiKey = this.apiKey;
        String userAgent = this.userAgent;
        HomeScreen host = this.host;
        ArrayList loaded = null;
        try {
            LinkedHashMap<String, String> options = new LinkedHashMap<>();
            options.put(cacheKey, cacheValue);
            loaded = IptvUtils.loadVodMovies(endpoint, apiKey, userAgent, options, cacheKey);
        } catch (Exception loadFailed) {
            // A failed load hands null to the UI task.
        }
        final ArrayList finalLoaded = loaded;
        host.activity.runOnUiThread(new ActionTask(host, title, cacheValue, finalLoaded, 6));
    }
}
