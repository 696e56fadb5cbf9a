/*
 * Shared static playback helpers. A map of working formats, read once from the nova_playback
 * preferences, three buffering presets and a media-source factory. createMediaSource builds an
 * HTTP-backed source with the channel's user agent and referer, detects HLS or DASH and applies a
 * preset's live offset. detectStreamType labels a URL by its path ending or by library inference.
 * The loaded flag makes loading a one-time read, and clearing sets it too.
 */
package app.playback2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public abstract class PlaybackFormats {
    public static boolean loaded;
    public static final LinkedHashMap workingFormats = new LinkedHashMap<>();
    public static final WeakHashMap bandwidthMeters = new WeakHashMap<>();
    /**
     * Indexed 0 to 2; createMediaSource clamps the profile into that range before using it.
     */
    public static final Preset[] presets = {new Preset("Low", 5000, 5000, 20000, 1000, 3000),
            new Preset("Balanced", 15000, 10000, 40000, 2000, 5000), new Preset("Smooth", 30000, 20000, 60000, 3000, 8000)};

    public static void clearWorkingFormats(Context context) {
        // Clearing and setting loaded happen under the same lock, so a later loadWorkingFormats
        // returns at once instead of reading the preferences again.
        synchronized (workingFormats) {
            workingFormats.clear();
            loaded = true;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE);
        // Removes the stored JSON, the order key and every key starting with working_format_;
        // apply writes these removals asynchronously.
        SharedPreferences.Editor editor = sharedPreferences.edit().remove("working_formats").remove("working_format_order");
        for (String key : sharedPreferences.getAll().keySet()) {
            if (key.startsWith("working_format_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void loadWorkingFormats(Context context) {
        // Only the first call reads preferences; later calls return at once, even if that read
        // failed.
        if (loaded) return;
        loaded = true;
        try {
            JSONObject object = new JSONObject(context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                    .getString("working_formats", "{}"));
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString turns a non-string value into its string form; missing or null values
                // become empty strings.
                workingFormats.put(key, object.optString(key, ""));
            }
        } catch (JSONException e) {
            // Malformed JSON leaves the map empty, and loaded stays true, so it is not read again.
            workingFormats.clear();
        }
    }

    public static MediaSource createMediaSource(Context context, String url, int profile, ChannelInfo channel, boolean allowCrossProtocolRedirects) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        // A missing channel or a blank channel user agent falls back to the fixed default agent.
        httpFactory.setUserAgent(channel != null && !channel.userAgent.isEmpty() ? channel.userAgent : "NovaTV/1.1.14 (Fire TV)");
        httpFactory.setConnectTimeoutMs(10000);
        httpFactory.setReadTimeoutMs(15000);
        httpFactory.setAllowCrossProtocolRedirects(allowCrossProtocolRedirects);
        String mimeType = null;
        if (channel != null && !channel.referer.isEmpty()) {
            Map<String, String> map = Collections.singletonMap("Referer", channel.referer);
            httpFactory.setDefaultRequestProperties(map);
        }
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // Sets the minimum retry count for failed loads to 4.
        sourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(4));
        MediaItem.LiveConfiguration.Builder liveConfig = new MediaItem.LiveConfiguration.Builder();
        Uri uri = url == null ? null : Uri.parse(url);
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath();
        String lower = url.toLowerCase(Locale.ROOT);
        boolean isHls = lower.contains(".m3u8") || (path != null && path.toLowerCase(Locale.ROOT).contains(".m3u8"));
        boolean isDash = lower.contains(".mpd") || (path != null && path.toLowerCase(Locale.ROOT).contains(".mpd"));
        if (!isHls && !isDash) {
            // Fall back to inferring the type from the URI.
            try {
                int type = Util.inferContentType(parsed);
                isHls = type == C.CONTENT_TYPE_HLS;
                isDash = type == C.CONTENT_TYPE_DASH;
            } catch (RuntimeException e) {}
        }
        if (isHls) {
            mimeType = MimeTypes.APPLICATION_M3U8;
        } else if (isDash) {
            mimeType = MimeTypes.APPLICATION_MPD;
        }
        if (isHls || isDash) {
            // The profile is clamped to 0 to 2, so the smoothness default of 3 uses the last
            // preset and a negative value uses the first.
            Preset preset = presets[Math.max(0, Math.min(2, profile))];
            int offset = preset.liveOffsetMs;
            liveConfig.setTargetOffsetMs(offset);
            // For a 10000 ms target, the offset may range from 5000 to 25000 ms. For a 3000 ms
            // target, the minimum is clamped to 0 instead of -2000.
            liveConfig.setMinOffsetMs(Math.max(0, offset - 5000));
            liveConfig.setMaxOffsetMs(preset.liveOffsetMs + 15000);
            // A 3% speed range lets the player drift back toward the target offset without a
            // visible jump.
            liveConfig.setMinPlaybackSpeed(0.97F);
            liveConfig.setMaxPlaybackSpeed(1.03F);
        }
        // For non-HLS, non-DASH URLs the MIME type stays null and the live configuration is left
        // empty.
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri).setMimeType(mimeType);
        return sourceFactory.createMediaSource(item.setLiveConfiguration(liveConfig.build()).build());
    }

    public static int getSmoothnessProfile(Context context) {
        // The stored value is clamped to 0 to 3, and a missing key gives 3.
        return Math.max(0, Math.min(3, context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE).getInt("smoothness_profile", 3)));
    }

    /**
     * Returns Unknown for null, then checks only the path ending for .m3u8, .mpd or .ts. Next it
     * tries library inference, and finally answers Progressive. Unlike createMediaSource, it
     * ignores the query string and recognises TS.
     */
    public static String detectStreamType(String url) {
        if (url == null) {
            return "Unknown";
        }
        String path;
        try {
            path = Uri.parse(url).getPath();
        } catch (RuntimeException e) {
            // If the URL cannot be parsed, the raw string is tested as if it were the path.
            path = url;
        }
        String lower = (path == null ? "" : path).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".m3u8")) {
            return "HLS";
        }
        if (lower.endsWith(".mpd")) {
            return "DASH";
        }
        if (lower.endsWith(".ts")) {
            return "TS";
        }
        try {
            int type = Util.inferContentType(Uri.parse(url));
            if (type == C.CONTENT_TYPE_HLS) {
                return "HLS";
            }
            if (type == C.CONTENT_TYPE_DASH) {
                return "DASH";
            }
        } catch (RuntimeException e) {}
        return "Progressive";
    }
}
