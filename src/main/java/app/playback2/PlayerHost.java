/*
 * Plays channels and on-demand titles in an embedded ExoPlayer, or hands them to VLC when that
 * player is chosen. play() picks a URL through resolveUrl, reuses the player held by livePlayback
 * or rebuilds it when the smoothness profile or the live/on-demand kind changes, then sets the
 * media source with any saved resume point and arms the handler tasks for fallback, timeout,
 * position saving and overlay refresh. The player instance and per-stream counters live in
 * livePlayback. The remembered working formats and the per-player bandwidth meters live in static
 * PlaybackFormats maps, and every access here locks them. savePosition must run while the player
 * still exists, so releasePlayer calls it before anything else. enterFullscreen and exitFullscreen
 * move the player view between a full-window root and the rebuilt screens.
 */
package app.playback2;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import app.core.TaggedHelper;
import tv.nova.player.MainActivity;
import tv.nova.player.R;

/**
 * Owns media playback: resolves the stream form, wires the ExoPlayer instance,
 * keeps resume points, shows the debug overlay, and launches VLC when that
 * player is selected.
 */
public final class PlayerHost {
    /**
     * Used as the Context for preferences, toasts and views, and as the route to the other screens
     * (seriesScreen, liveChannelScreen, accountScreen) that this class refreshes.
     */
    public final MainActivity activity;
    /**
     * Shared UI state that this class reads and writes: the player view, the title, placeholder
     * and info views, the current channel, favorites and the redirect flag.
     */
    public final AppState host;
    /**
     * Holds the ExoPlayer and the per-stream fields (current URL, stream type, reconnect
     * counters). play() fills them and releasePlayer() tears them down.
     */
    public final LivePlaybackController livePlayback;

    /**
     * Bound to the main looper, so every tick task posted here runs on the UI thread and may touch
     * views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset to 0 on every fresh start in play().
     */
    public int retryCount;
    /**
     * Set from elapsedRealtime on each fresh start. When play() only reattaches the running
     * player, this value is left unchanged.
     */
    public long lastStartTime;
    /** Buffer stalls in the current session — surfaced by the debug overlay. */
    public int rebuffers = 0;
    public HistoryStore positionStore;
    public TextView debugOverlay;
    /**
     * Cleared only when a different item key starts, so replaying the same item keeps its earlier
     * stall times.
     */
    public final ArrayList stallTimes = new ArrayList<>();
    /**
     * Starts empty, so the first play() with any non-empty key clears stallTimes.
     */
    public String lastItemKey = "";
    /**
     * Used as the buffer profile whenever the smoothness preference returns 3.
     */
    public int fallbackMode = 1;
    /**
     * Reset to 1 on every fresh start in play().
     */
    public int startMode = 1;
    public boolean stalled = false;
    public long lastBufferingTime = 0L;
    public long pendingSeekMs = -1L;
    /**
     * Set by enterFullscreen and cleared by exitFullscreen. While it is false, exitFullscreen
     * returns at once, so a second call does nothing.
     */
    public boolean fullscreen = false;
    /** Play is resumed once the player reaches the ready state. */
    public boolean resumeOnReady;
    /** The player state seen by the previous state change (1 = idle). */
    public int lastPlaybackState = Player.STATE_IDLE;
    /** Time and position of the last end of playback. */
    public long lastEndTime;
    public long lastEndPosition;
    /**
     * Each task is posted on handler by the methods below. fallbackRunnable runs 5 s after a live
     * HLS start, overlayRefresher runs while the overlay is visible, positionSaveRunnable runs 20
     * s into on-demand playback, and timeoutRunnable runs 30 s after every start.
     */
    public final PlayerTickTask fallbackRunnable = new PlayerTickTask(this, 0);
    public final PlayerTickTask overlayRefresher = new PlayerTickTask(this, 1);
    public final PlayerTickTask positionSaveRunnable = new PlayerTickTask(this, 2);
    /**
     * Posted 5 s after each showControls call. exitFullscreen and releasePlayer remove it.
     */
    public final DeferredActionRunnable hideControlsRunnable = new DeferredActionRunnable(this, 0);
    public final PlayerTickTask timeoutRunnable = new PlayerTickTask(this, 3);

    /**
     * Each host gets its own controller. Its player stays null until the first play() builds one.
     */
    public PlayerHost(MainActivity activity, AppState host) {
        this.activity = activity;
        this.host = host;
        livePlayback = new LivePlaybackController(activity);
    }

    /**
     * Log tag for the periodic statistics line written by logStats.
     */
    private static final String TAG = "NovaLivePlayback";
    /**
     * Minimum spacing between two logStats lines, compared against elapsedRealtime.
     */
    private static final long STATS_INTERVAL_MS = 5000;
    public long lastStatsTime = 0;

    /**
     * Throttled to at most one line per STATS_INTERVAL_MS. A call 3000 ms after the last logged
     * one returns early, and a call 5000 ms after it logs and moves lastStatsTime forward.
     */
    public static void logStats(PlayerHost host, ExoPlayer player) {
        long now = SystemClock.elapsedRealtime();
        if (now - host.lastStatsTime < STATS_INTERVAL_MS) return;
        host.lastStatsTime = now;
        // May be C.TIME_UNSET for non-live media. It is logged raw, while updateDebugOverlay
        // formats the same value.
        long liveOffset = player.getCurrentLiveOffset();
        // Sum the bitrates of all selected tracks.
        int bitrate = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (!group.isSelected()) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    Format format = group.getTrackFormat(i);
                    // Only positive values in format.bitrate are summed. Unlike the overlay, there is no
                    // fallback to other fields here.
                    if (format.bitrate > 0) bitrate += format.bitrate;
                }
            }
        }
        // Total buffered media ahead of the playhead, in milliseconds.
        long bufferMs = player.getTotalBufferedDuration();
        Log.d(TAG, "bufferMs=" + bufferMs
                + " liveOffsetMs=" + liveOffset
                + " rebuffers=" + host.rebuffers
                + " reconnects=" + host.livePlayback.totalReconnects
                + " bitrate=" + bitrate
                + " streamType=" + host.livePlayback.streamType);
    }

    /** Remembers whether the HLS or the TS URL worked for this item. */
    public static void saveWorkingFormat(PlayerHost host, ChannelInfo item, String format) {
        // The format argument is a URL, not a format name. It is stored only for items that carry
        // both URLs, and only when it equals one of them; e.g. passing the TS URL stores "ts".
        if (item == null || format == null || item.hlsUrl == null || item.tsUrl == null) return;
        String safeFormat;
        if (format.equals(item.hlsUrl)) safeFormat = "hls";
        else if (format.equals(item.tsUrl)) safeFormat = "ts";
        else return;

        Context context = host.activity;
        String key = item.key;
        // Items without a key are never remembered, since the key is the preference map key.
        if (key == null || key.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE);
        LinkedHashMap<String, String> formats = PlaybackFormats.workingFormats;
        // parse+put+serialize is one unit: without the lock two interleaved
        // writers clobber each other's entries.
        synchronized (formats) {
            try {
                // Reloads the stored map into the shared in-memory map before comparing, so the
                // check sees what another writer may have just saved.
                PlaybackFormats.loadWorkingFormats(context);
                // Writes happen only when the value changes. Saving the same format again skips
                // the disk write and the order update.
                if (!safeFormat.equals(formats.get(key))) {
                    // The JSON object is rebuilt from the whole in-memory map, not only from the
                    // entry being changed.
                    JSONObject object = new JSONObject();
                    for (Map.Entry<String, String> entry : formats.entrySet()) {
                        object.put(entry.getKey(), entry.getValue());
                    }
                    // The order array lists keys oldest first. It is rebuilt without empty
                    // entries, without keys absent from the object, and without the current key,
                    // which is then appended last as the newest.
                    JSONArray order = new JSONArray(prefs.getString("working_format_order", "[]"));
                    ArrayList<String> keys = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        String stored = order.optString(i, "");
                        if (!stored.isEmpty() && !stored.equals(key) && object.has(stored)) keys.add(stored);
                    }
                    object.put(key, safeFormat);
                    formats.put(key, safeFormat);
                    keys.add(key);
                    // Keep only the 500 most recent entries.
                    while (keys.size() > 500) object.remove(keys.remove(0));
                    JSONArray newOrder = new JSONArray();
                    for (String stored : keys) newOrder.put(stored);
                    // Both values go in one editor, so the map and its order are committed
                    // together; apply() writes them to disk asynchronously.
                    prefs.edit().putString("working_formats", object.toString())
                            .putString("working_format_order", newOrder.toString()).apply();
                }
            } catch (JSONException e) {
                // Any JSONException, for instance from a corrupt stored order array, clears the
                // stored working formats instead of writing partial data.
                PlaybackFormats.clearWorkingFormats(context);
            }
        }
    }

    /** True for movies and series episodes — everything else is live TV. */
    public static boolean isOnDemand(ChannelInfo item) {
        // A null item counts as live.
        if (item == null) return false;
        // Key prefixes decide first. "movie:12" is on-demand and "live:5" is live, whatever the
        // URL looks like.
        if (item.key.startsWith("movie:") || item.key.startsWith("series:")) return true;
        if (item.key.startsWith("live:")) return false;
        // When the URL yields no path, the whole URL string is matched instead.
        String path = Uri.parse(item.url).getPath();
        if (path == null) path = item.url;
        path = path.toLowerCase(Locale.ROOT);
        if (path.contains("/movie/") || path.contains("/series/")) return true;
        // A group such as "VOD Action", or a path ending in ".mkv", makes the item on-demand. Both
        // checks run on lower-cased text.
        String category = item.group == null ? "" : item.group.toLowerCase(Locale.ROOT);
        return category.contains("movie") || category.contains("vod")
                || category.contains("film") || path.matches(".*\\.(mp4|mkv|avi|mov|wmv|m4v|webm|mpg|mpeg|flv)$");
    }

    /**
     * Replaces every occurrence of provider in text. A null or empty provider returns the text
     * unchanged.
     */
    public static String redact(String text, String provider) {
        return provider == null || provider.isEmpty() ? text : text.replace(provider, "[redacted]");
    }

    /** Debug text panel in the player's top-right corner, shown only when the debug_overlay preference is on. */
    public final void addDebugOverlay(FrameLayout root) {
        // A fresh TextView is created on every call. enterFullscreen calls this once for each new
        // full-window root.
        debugOverlay = IptvUtils.createTextView(activity, "", 12, Palette.textPrimary, false);
        debugOverlay.setPaddingRelative(IptvUtils.dpToPx(activity, 10.0F), IptvUtils.dpToPx(activity, 7.0F),
                IptvUtils.dpToPx(activity, 10.0F), IptvUtils.dpToPx(activity, 7.0F));
        debugOverlay.setBackground(IptvUtils.roundedBackground(Color.argb(210, 8, 12, 22), IptvUtils.dpToPx(activity, 8.0F),
                IptvUtils.dpToPx(activity, 1.0F), Color.argb(150, 100, 229, 203)));
        debugOverlay.setClickable(false);
        // The preference is read only when the overlay is added. Changing it later does not show
        // or hide an existing overlay.
        boolean enabled = activity.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                .getBoolean("debug_overlay", false);
        debugOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        int margin = IptvUtils.dpToPx(activity, 8.0F);
        params.setMargins(margin, margin, margin, margin);
        root.addView(debugOverlay, params);
        // Removing before posting keeps exactly one refresher loop queued, even when this runs
        // again for a new root.
        handler.removeCallbacks(overlayRefresher);
        if (enabled) handler.post(overlayRefresher);
        // Fills the text at once. If no player exists yet, updateDebugOverlay returns and the
        // overlay stays empty until the next refresh.
        updateDebugOverlay();
    }

    /** Syncs the controller's fullscreen button with the current fullscreen state. */
    public final void configureController(PlayerView view) {
        // The click listener ignores the state it is handed and toggles on the fullscreen field,
        // so the field is the single source of truth.
        view.setFullscreenButtonState(fullscreen);
        view.setFullscreenButtonClickListener(isFullScreen -> {
            if (fullscreen) exitFullscreen();
            else enterFullscreen();
        });
        // A timeout of 0 keeps the controller visible until it is hidden explicitly. With
        // auto-show off, hiding and showing are left to showControls and hideControlsRunnable.
        view.setControllerShowTimeoutMs(0);
        view.setControllerAutoShow(false);
        // The controller's back button leaves the player as the Back key does.
        View back = view.findViewById(R.id.btn_back);
        // The back button is optional in the layout, so it is wired only if found.
        if (back != null) back.setOnClickListener(v -> activity.onBackPressed());
    }

    /** Leaves fullscreen and restores the previous screen. */
    public final void exitFullscreen() {
        // Returns at once when fullscreen is already off.
        if (!fullscreen) return;
        fullscreen = false;
        // Stops the pending auto-hide, so the controls are not hidden after the normal screen
        // comes back.
        handler.removeCallbacks(hideControlsRunnable);
        if (host.playerView != null) {
            // Resets the timeout and lets the player view's children take focus again in the
            // normal layout.
            host.playerView.setControllerShowTimeoutMs(0);
            host.playerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        // Clears the immersive flags that enterFullscreen set.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        AppState state = activity.state;
        // Screen mode 6 is restored by the series controller. Every other mode is rebuilt with
        // keepPlayerOnRebuild set.
        if (state.catalogSection == 6) activity.seriesScreen.render();
        else {
            state.keepPlayerOnRebuild = true;
            activity.reloadScreen();
        }
    }

    /** Starts the selected item in the embedded player. */
    public final void play(ChannelInfo channel) {
        // Choice 1 selects VLC. If VLC is missing or fails to launch, playInVlc returns false and
        // the embedded player is used.
        int choice = IptvUtils.getPlayerChoice(activity);
        if (choice == 1 && playInVlc(channel)) return;
        String url = resolveUrl(channel);
        ExoPlayer existing = livePlayback.player;
        // The same item on the same URL while buffering or ready is reattached to the view rather than
        // restarted. Zapping back to the current channel therefore does not rebuild the stream.
        if (existing != null && host.currentChannel != null
                && channel.key.equals(host.currentChannel.key)
                && url.equals(livePlayback.currentUrl)) {
            // Reattaching needs a ready or buffering state and playWhenReady set. A paused, idle
            // or ended player falls through to a full restart of the same URL.
            int playbackState = existing.getPlaybackState();
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                if (existing.getPlayWhenReady()) {
                    // The view may hold no player or another one after a screen rebuild, so the
                    // existing player is attached to it again.
                    if (host.playerView != null && host.playerView.getPlayer() != existing)
                        host.playerView.setPlayer(existing);
                    if (host.playerView != null) { host.playerView.showController(); showControls(); }
                    return;
                }
            }
        }
        // Marks the start of a fresh start, as opposed to a reattach.
        lastStartTime = SystemClock.elapsedRealtime();
        // Runs before currentChannel and playingItem change, so the outgoing item's progress is
        // saved under its own key.
        savePosition();
        // A different item starts with no stall times.
        if (!channel.key.equals(lastItemKey)) {
            lastItemKey = channel.key;
            stallTimes.clear();
        }
        host.currentChannel = channel;
        boolean onDemand = isOnDemand(channel);
        // Only on-demand items are added to history here. playInVlc records live items as well.
        if (onDemand && positionStore != null) {
            TaggedHelper services = activity.accountScreen.store;
            positionStore.record(channel.key, channel.name, channel.url,
                    services != null ? ((SharedPreferences) services.target).getString("last_service", "") : "",
                    channel.logo, channel.group, true);
        }
        // Live items leave playingItem null, so savePosition ignores them.
        playingItem = onDemand ? channel : null;
        if (host.titleView != null) host.titleView.setText(channel.name);
        if (host.placeholderView != null) host.placeholderView.setVisibility(View.GONE);
        // The label follows whether the new item's key is already in favorites.
        if (host.infoView != null) { host.infoView.setEnabled(true); host.infoView.setText(host.favorites.contains(channel.key) ? "★  IN FAVORITES" : "☆  ADD TO FAVORITES"); }
        // Profile 3 defers to fallbackMode. For example, with fallbackMode 1 the profile becomes
        // 1.
        int profile = PlaybackFormats.getSmoothnessProfile(activity);
        if (profile == 3) profile = fallbackMode;
        boolean liveItem = !onDemand;
        // The buffer preset and load control are fixed when the player is built, so a change in
        // profile or in live/on-demand kind forces a new player.
        if (livePlayback.player != null && (livePlayback.smoothnessProfile != profile || livePlayback.builtForLive != liveItem)) {
            if (host.playerView != null) host.playerView.setPlayer(null);
            releasePlayer();
        }
        if (livePlayback.player == null) {
            // The redirect flag is captured here. Changing it later takes effect only on the next
            // player build.
            boolean redirects = host.allowCrossProtocolRedirects;
            // Clears any leftover controller state before the new player is built.
            livePlayback.release();
            livePlayback.smoothnessProfile = profile;
            livePlayback.builtForLive = liveItem;
            Context context = livePlayback.context;
            // The preset index is clamped to 0..2. For example, profile 5 uses preset 2 and
            // profile -1 uses preset 0.
            Preset buffer = PlaybackFormats.presets[Math.max(0, Math.min(2, profile))];
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 128 is assumed when the ActivityManager is unavailable.
            int memoryClass = activityManager == null ? 128 : activityManager.getMemoryClass();
            // Target buffer size in bytes: a third of the heap, capped lower on low-RAM devices.
            int targetBytes = Math.min(activityManager != null && activityManager.isLowRamDevice() ? 48 : 150,
                    Math.max(24, memoryClass / 3)) * 1048576;
            int minBuffer = buffer.minBufferMs;
            int maxBuffer = buffer.maxBufferMs;
            int forPlayback = buffer.bufferForPlaybackMs;
            int afterRebuffer = buffer.bufferForPlaybackAfterRebufferMs;
            // The builder checks the buffer durations against each other.
            DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                    .setBufferDurationsMs(minBuffer, maxBuffer, forPlayback, afterRebuffer)
                    .setTargetBufferBytes(targetBytes).setPrioritizeTimeOverSizeThresholds(true).build();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
            // Connections time out after 10 s and reads after 15 s. Cross-protocol redirects
            // follow the flag captured above.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("NovaTV/1.1.14 (Fire TV)")
                    .setConnectTimeoutMs(10000)
                    .setReadTimeoutMs(15000)
                    .setAllowCrossProtocolRedirects(redirects);
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            // Loadable errors are retried a minimum of 4 times before they surface as a player
            // error.
            mediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(4));
            ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            // The true flag makes the player manage audio focus itself.
            builder.setAudioAttributes(attributes, true);
            // Playback pauses when audio becomes noisy, such as when headphones are unplugged.
            builder.setHandleAudioBecomingNoisy(true);
            // Both seek increments are 10 s, matching the step used by seekBy.
            builder.setSeekForwardIncrementMs(10000L);
            builder.setSeekBackIncrementMs(10000L);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            // If a decoder fails to initialise, the renderers may try the next available decoder.
            renderersFactory.setEnableDecoderFallback(true);
            builder.setRenderersFactory(renderersFactory);
            builder.setMediaSourceFactory(mediaSourceFactory);
            builder.setBandwidthMeter(bandwidthMeter);
            // These settings tune how the player adjusts speed to hold the target live offset and
            // how far that target grows after a rebuffer.
            DefaultLivePlaybackSpeedControl liveSpeedControl = new DefaultLivePlaybackSpeedControl.Builder()
                    .setMaxLiveOffsetErrorMsForUnitSpeed(20L)
                    .setTargetLiveOffsetIncrementOnRebufferMs(500L).build();
            builder.setLivePlaybackSpeedControl(liveSpeedControl);
            if (!onDemand) {
                // Only live items get the load control built above. On-demand items keep the
                // default load control.
                builder.setLoadControl(loadControl);
            }
            ExoPlayer created = builder.build();
            // The meter is stored under the player it belongs to. updateDebugOverlay reads it
            // under the same lock for its bitrate fallback.
            synchronized (PlaybackFormats.bandwidthMeters) {
                PlaybackFormats.bandwidthMeters.put(created, bandwidthMeter);
            }
            livePlayback.player = created;
            if (host.playerView != null) host.playerView.setPlayer(livePlayback.player);
            // One listener is added per built player, carrying the channel and on-demand flag of
            // the start that built it.
            PlaybackErrorListener listener = new PlaybackErrorListener(this, channel, onDemand, created);
            created.addListener(listener);
        }
        // Covers the reuse path, where the player was kept but the view may hold another player or
        // none.
        if (host.playerView != null && host.playerView.getPlayer() != livePlayback.player)
            host.playerView.setPlayer(livePlayback.player);
        // Stored quality override; 0 (the default) means no cap.
        int qualityPref = activity.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                .getInt("quality_override", 0);
        // qualityPref is clamped to 0..3. Value 0 means no cap; 1, 2 and 3 give 480, 720 and 1080. The
        // cap applies only when the stream type of the URL about to play is HLS or DASH.
        int[] caps = {Integer.MAX_VALUE, 480, 720, 1080};
        String urlType = PlaybackFormats.detectStreamType(url);
        boolean adaptive = "HLS".equals(urlType) || "DASH".equals(urlType);
        // Preference 2 on an HLS URL gives 720. The same preference on a TS URL gives
        // Integer.MAX_VALUE. Preference 9 is clamped to 3, giving 1080.
        int quality = adaptive ? caps[Math.max(0, Math.min(3, qualityPref))] : Integer.MAX_VALUE;
        ExoPlayer engine = livePlayback.player;
        // Only the height is capped; the width stays unbounded.
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                .setMaxVideoSize(Integer.MAX_VALUE, quality).build());
        // The fallback task is removed from this handler and from the controller's handler, so no
        // earlier start's fallback can fire.
        handler.removeCallbacks(fallbackRunnable);
        rebuffers = 0;
        // Resolved again from the same channel, which yields the same URL as the earlier
        // resolveUrl call unless the stored preferences changed in between.
        String startUrl = resolveUrl(channel);
        livePlayback.cancelReconnects();
        livePlayback.handler.removeCallbacks(fallbackRunnable);
        // currentUrl is never null after this, so equals calls on it cannot throw.
        if (startUrl == null) startUrl = "";
        livePlayback.currentUrl = startUrl;
        livePlayback.streamType = PlaybackFormats.detectStreamType(startUrl);
        // Per-stream flags and reconnect counters start fresh for every new start.
        livePlayback.tsFallbackTried = false;
        livePlayback.reachedReady = false;
        livePlayback.totalReconnects = 0;
        livePlayback.reconnectWindowStart = 0L;
        startMode = 1;
        long resumeMs = 0;
        if (onDemand && positionStore != null) {
            HistoryEntry entry = positionStore.findEntry(channel.key);
            // Only on-demand history entries at 20 s or more resume. An entry saved at 15 s starts
            // from the beginning.
            if (entry != null && entry.vod && entry.position >= 20_000L) resumeMs = entry.position;
        }
        if (resumeMs > 0) {
            MediaSource source = PlaybackFormats.createMediaSource(activity,
                    livePlayback.currentUrl, profile, channel, host.allowCrossProtocolRedirects);
            // Media item index 0 with resumeMs as its start position makes playback begin at the
            // saved point.
            livePlayback.player.setMediaSources(Collections.singletonList(source), 0, resumeMs);
        } else livePlayback.player.setMediaSource(PlaybackFormats.createMediaSource(activity,
                livePlayback.currentUrl, profile, channel, host.allowCrossProtocolRedirects));
        // prepare() then play() starts loading and plays as soon as the player is ready.
        livePlayback.player.prepare();
        livePlayback.player.play();
        // Start the fallback timer only for the HLS URL of a live item.
        if (!onDemand && livePlayback.currentUrl.equals(channel.hlsUrl))
            handler.postDelayed(fallbackRunnable, 5_000);
        // The time bar and duration views are optional in the layout, so each is checked for null.
        if (host.playerView != null) {
            View timeBar = host.playerView.findViewById(R.id.exo_progress);
            View durationView = host.playerView.findViewById(R.id.exo_duration);
            // For live items the time bar stays INVISIBLE and keeps its layout space, while the duration
            // is GONE and frees its space.
            if (timeBar != null) timeBar.setVisibility(onDemand ? View.VISIBLE : View.INVISIBLE);
            if (durationView != null) durationView.setVisibility(onDemand ? View.VISIBLE : View.GONE);
        }
        // Rebinds the fast-forward button to the player that is playing now.
        bindPlayerControls(livePlayback.player);
        retryCount = 0;
        handler.removeCallbacks(timeoutRunnable);
        // The timeout is restarted, not stacked: one pending run per start.
        handler.postDelayed(timeoutRunnable, 30_000);
        handler.removeCallbacks(positionSaveRunnable);
        // Periodic position saving is armed only for on-demand items.
        if (onDemand) handler.postDelayed(positionSaveRunnable, 20_000);
        // A visible overlay gets its refresh loop restarted for the new stream.
        if (debugOverlay != null && debugOverlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(overlayRefresher);
            handler.post(overlayRefresher);
        }
        // Everything below needs the player view.
        if (host.playerView == null) return;
        host.playerView.showController(); showControls();
        LiveChannelScreen loader = activity.liveChannelScreen;
        // Row refreshes carry the "progress_refresh" payload, so the adapter can rebind rows
        // partially instead of fully.
        loader.refresh();
        RecyclerView.Adapter adapter = loader.channelAdapter;
        if (adapter != null && adapter.getItemCount() > 0) {
            int count = adapter.getItemCount();
            adapter.notifyItemRangeChanged(0, count, "progress_refresh");
        }
    }

    /** The on-demand item now playing; its position reached in this session (not the one already
     *  stored) is what savePosition writes. */
    public ChannelInfo playingItem;
    /**
     * Set once VLC has started. Nothing here clears it.
     */
    public boolean launchedExternal;
    /**
     * Keeps only on-demand items, as playingItem does for the embedded player.
     */
    public ChannelInfo externalItem;

    /**
     * Saves and drops the current player, builds a new controller-enabled PlayerView, switches to
     * fullscreen, and then posts play().
     */
    public final void playFullscreen(ChannelInfo channel) {
        if (IptvUtils.getPlayerChoice(activity) == 1 && playInVlc(channel)) return;
        savePosition();
        handler.removeCallbacks(positionSaveRunnable);
        if (host.playerView != null) host.playerView.setPlayer(null);
        livePlayback.release();
        PlayerView view = new PlayerView(activity);
        view.setUseController(true);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        configureController(view);
        host.playerView = view;
        // Replaces the toggle listener from configureController with a no-op and hides the button,
        // so fullscreen started this way cannot be left through that button.
        host.playerView.setFullscreenButtonClickListener(isFullScreen -> { });
        View fullscreenButton = host.playerView.findViewById(R.id.exo_fullscreen);
        if (fullscreenButton != null) fullscreenButton.setVisibility(View.GONE);
        enterFullscreen();
        // Posting lets play() run after setContentView in enterFullscreen has attached the new
        // view.
        host.playerView.post(() -> play(channel));
    }

    /** Opens the current stream in VLC (matched by component, then by package).
     *  On-demand items start at the saved position. Returns false if VLC
     *  is not installed or could not be launched, in which case the built-in player is used. */
    public final boolean playInVlc(ChannelInfo channel) {
        // Returns false after the toast, and the caller then continues with the built-in player.
        if (!IptvUtils.isVlcInstalled(activity)) {
            Toast.makeText(activity, "VLC is not installed, so the built-in player is used. Install VLC from the Play Store or switch the player in Settings.", Toast.LENGTH_LONG).show();
            return false;
        }
        boolean onDemand = isOnDemand(channel);
        long resumeMs = 0;
        if (onDemand && positionStore != null) {
            HistoryEntry entry = positionStore.findEntry(channel.key);
            // The same 20 s resume threshold as play().
            if (entry != null && entry.vod && entry.position >= 20_000) resumeMs = entry.position;
        }
        String url = resolveUrl(channel);
        // The embedded player is detached and released first, so it does not keep playing behind
        // VLC.
        if (host.playerView != null) host.playerView.setPlayer(null);
        releasePlayer();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.putExtra("title", channel.name == null ? "" : channel.name);
        if (resumeMs > 0) {
            // The position is passed in milliseconds as a long, and from_start is false only when
            // resuming.
            intent.putExtra("position", resumeMs);
            intent.putExtra("from_start", false);
        } else intent.putExtra("from_start", true);
        // The explicit video activity is tried first.
        intent.setComponent(new ComponentName("org.videolan.vlc",
                "org.videolan.vlc.gui.video.VideoPlayerActivity"));
        try {
            // The result returns to the activity under request code RC_VLC.
            activity.startActivityForResult(intent, RC_VLC);
        } catch (ActivityNotFoundException | SecurityException firstFailure) {
            // The second attempt names only the package, letting the system pick any activity
            // there that handles a VIEW of video.
            intent.setComponent(null);
            intent.setPackage("org.videolan.vlc");
            try {
                activity.startActivityForResult(intent, RC_VLC);
            } catch (ActivityNotFoundException | SecurityException secondFailure) {
                Toast.makeText(activity, "VLC could not open this title; using the built-in player.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        launchedExternal = true;
        externalItem = onDemand ? channel : null;
        host.currentChannel = channel;
        // History is recorded for live and on-demand items alike, with the on-demand flag passed
        // through.
        if (positionStore != null) {
            TaggedHelper services = activity.accountScreen.store;
            String service = services != null ? ((SharedPreferences) services.target).getString("last_service", "") : "";
            positionStore.record(channel.key, channel.name, channel.url, service,
                    channel.logo, channel.group, onDemand);
        }
        // The title marks that playback moved to VLC.
        if (host.titleView != null) host.titleView.setText(channel.name + "  ·  playing in VLC");
        LiveChannelScreen loader = activity.liveChannelScreen;
        loader.refresh();
        RecyclerView.Adapter adapter = loader.channelAdapter;
        if (adapter != null && adapter.getItemCount() > 0) {
            int count = adapter.getItemCount();
            adapter.notifyItemRangeChanged(0, count, "progress_refresh");
        }
        return true;
    }

    /**
     * savePosition runs first, while the player still exists. Clearing playingItem then makes
     * later saves no-ops until the next on-demand start.
     */
    public final void releasePlayer() {
        savePosition();
        playingItem = null;
        handler.removeCallbacks(positionSaveRunnable);
        // Removes every pending task that would touch the released player: position save,
        // auto-hide, overlay refresh and fallback.
        handler.removeCallbacks(hideControlsRunnable);
        handler.removeCallbacks(overlayRefresher);
        handler.removeCallbacks(fallbackRunnable);
        livePlayback.cancelReconnects();
        livePlayback.release();
    }

    /** Picks the stream URL: the item's plain URL unless it offers both HLS and TS;
     *  then TS when prefer_hls is off or TS is remembered as the working format, else HLS. */
    public final String resolveUrl(ChannelInfo channel) {
        // Items missing either URL always use their plain url, whatever the preferences say.
        if (channel.hlsUrl == null || channel.tsUrl == null) return channel.url;
        SharedPreferences prefs = activity.getSharedPreferences("nova_playback", Context.MODE_PRIVATE);
        boolean preferHls = prefs.getBoolean("prefer_hls", true);
        // With prefer_hls off, TS is used without consulting the remembered formats.
        if (!preferHls) return channel.tsUrl;
        LinkedHashMap<String, String> formats = PlaybackFormats.workingFormats;
        String format;
        synchronized (formats) {
            // Reloads the stored map under the lock, as saveWorkingFormat does, before reading the
            // entry.
            PlaybackFormats.loadWorkingFormats(activity);
            format = formats.get(channel.key);
            if (format == null) format = "";
        }
        // A stored "ts" picks TS. A stored "hls" or no entry picks HLS.
        if ("ts".equals(format)) return channel.tsUrl;
        return channel.hlsUrl;
    }

    /** Saves the playing item's current position to the position store. */
    public final void savePosition() {
        // Both a position store and an on-demand playing item are needed.
        if (positionStore == null || playingItem == null) return;
        ExoPlayer player = livePlayback.player;
        if (player == null) return;
        // C.TIME_UNSET is treated as no duration. Nothing is saved
        // with that value or a non-positive duration.
        long duration = player.getDuration();
        // A live stream whose duration is C.TIME_UNSET is skipped, as is any duration of 0 or
        // less.
        if (duration != C.TIME_UNSET && duration > 0)
            positionStore.updateProgress(livePlayback.player.getCurrentPosition(), duration, playingItem.key);
    }

    /**
     * Request code passed with the VLC launch intent.
     */
    public static final int RC_VLC = 4207;

    public final void bindPlayerControls(ExoPlayer engine) {
        // The controls are bound only when both a view and a player exist.
        if (host.playerView == null || engine == null) return;
        View fastForward = host.playerView.findViewById(R.id.exo_ffwd);
        // Layouts without a fast-forward button are left as they are.
        if (fastForward == null) return;
        ChannelInfo playing = host.currentChannel;
        boolean onDemand = playing != null && isOnDemand(playing);
        // On-demand items always enable the button. Otherwise the seek-forward command decides,
        // and a disabled button is dimmed to 45% opacity.
        boolean enabled = onDemand || engine.isCommandAvailable(Player.COMMAND_SEEK_FORWARD);
        fastForward.setEnabled(enabled);
        fastForward.setAlpha(enabled ? 1f : 0.45f);
        fastForward.setOnClickListener(new ItemClickListener(this, engine, 12));
        // The button stays focusable even when disabled, so remote navigation can still reach it.
        fastForward.setFocusable(true);
        // For on-demand items, focus is requested in a posted task, after the button has been laid
        // out.
        if (onDemand)
            fastForward.post(() -> fastForward.requestFocus());
    }

    /**
     * Formats stream type, buffer, live offset, rebuffers, reconnects and bitrate into two lines.
     * It does nothing without both an overlay and a player.
     */
    public final void updateDebugOverlay() {
        TextView overlay = debugOverlay;
        ExoPlayer player = livePlayback.player;
        if (overlay == null || player == null) return;
        long bufferMs = player.getTotalBufferedDuration();
        long liveOffset = player.getCurrentLiveOffset();
        int bitrate = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (!group.isSelected()) continue;
            for (int i = 0; i < group.length; i++) if (group.isTrackSelected(i)) {
                Format fmt = group.getTrackFormat(i);
                // The first positive value among bitrate, averageBitrate and peakBitrate is used.
                // Tracks where all three are 0 or less add nothing.
                int estimate = fmt.bitrate > 0 ? fmt.bitrate : fmt.averageBitrate > 0 ? fmt.averageBitrate : fmt.peakBitrate;
                if (estimate > 0) bitrate += estimate;
            }
        }
        // The target offset comes from the preset only when the profile is in 0..2; otherwise it
        // is 0.
        long targetOffset = livePlayback.smoothnessProfile >= 0 && livePlayback.smoothnessProfile <= 2
                ? PlaybackFormats.presets[livePlayback.smoothnessProfile].liveOffsetMs : 0L;
        // A live offset of 12345 ms shows "12 s". An unset offset with a 3000 ms target shows "3 s
        // target". An unset offset with no target shows "n/a".
        String live = liveOffset != C.TIME_UNSET ? liveOffset / 1000 + " s"
                : targetOffset > 0 ? targetOffset / 1000 + " s target" : "n/a";
        // Without a track bitrate, fall back to the bandwidth meter's estimate.
        if (bitrate <= 0) {
            long estimate;
            synchronized (PlaybackFormats.bandwidthMeters) {
                DefaultBandwidthMeter meter = (DefaultBandwidthMeter) PlaybackFormats.bandwidthMeters.get(player);
                estimate = meter == null ? -1L : meter.getBitrateEstimate();
            }
            // The meter's long estimate is clamped to the int range before use.
            if (estimate > 0 && estimate != -1L)
                bitrate = (int) Math.min(Integer.MAX_VALUE, estimate);
        }
        // Bitrates are shown in kbps, e.g. 2500000 becomes "2500 kbps". A bitrate of 0 or less
        // shows "estimating".
        overlay.setText("Type " + livePlayback.streamType
                + "  ·  Buffer " + (bufferMs / 1000) + " s"
                + "  ·  Live offset " + live + "\n"
                + "Rebuffers " + rebuffers
                + "  ·  Reconnects " + livePlayback.totalReconnects
                + "  ·  Bitrate " + (bitrate > 0 ? (bitrate / 1000) + " kbps" : "estimating"));
    }

    /**
     * Moves the position 10 s either way and clamps it. From 5000 ms backward, -5000 becomes 0.
     * Forward near the end stops at the known duration.
     */
    public final void seekBy(ExoPlayer player, boolean forward) {
        // Unseekable items, such as many live streams, only show a toast.
        if (!player.isCurrentMediaItemSeekable()) {
            Toast.makeText(activity, "This stream does not support seeking.", Toast.LENGTH_SHORT).show();
            return;
        }
        long position = player.getCurrentPosition() + (forward ? 10_000L : -10_000L);
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET) position = Math.min(position, duration);
        player.seekTo(Math.max(0L, position));
    }

    /**
     * Each call restarts the 5 s hide timer, so repeated key presses keep the controls on screen.
     */
    public final void showControls() {
        if (host.playerView == null) return;
        handler.removeCallbacks(hideControlsRunnable);
        host.playerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A view whose controller was turned off gets it back and shows it.
        if (!host.playerView.getUseController()) {
            host.playerView.setUseController(true);
            host.playerView.showController();
        }
        // Show the controller view again together with the controls.
        View controllerView = host.playerView.findViewById(R.id.exo_controller);
        // Makes the controller view visible in case a hide had set it to another visibility.
        if (controllerView != null) controllerView.setVisibility(View.VISIBLE);
        handler.postDelayed(hideControlsRunnable, 5000);
    }

    /** Moves the player view into a full-window layout with the debug overlay. */
    public final void enterFullscreen() {
        // Set first, so controller listeners called during the switch see the fullscreen state.
        fullscreen = true;
        // Immersive sticky mode with hidden status and navigation bars.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // A view may have only one parent, so it must be removed from its old layout before it is
        // added to the new root.
        ViewGroup parent = (ViewGroup) host.playerView.getParent();
        if (parent != null) parent.removeView(host.playerView);
        root.addView(host.playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Adds a fresh debug overlay to each new root.
        addDebugOverlay(root);
        host.playerView.setFullscreenButtonState(true);
        host.playerView.setControllerShowTimeoutMs(0);
        // The new root replaces the whole activity content. exitFullscreen rebuilds the previous
        // screen.
        activity.setContentView(root);
        host.playerView.showController();
        showControls();
    }

}
