/*
 * Owns the live-TV ExoPlayer and its recovery state. Failures trigger reconnects with exponential
 * backoff inside a one-minute window. There is at most one HLS-to-TS fallback until
 * tsFallbackTried is cleared. All timers go through a main-looper Handler, so the posted tasks and
 * the scheduling methods share these fields when called on the main thread. scheduleReconnect and
 * fallbackToTs act only for the engine currently held in player, so callbacks from a replaced or
 * released engine are ignored.
 */
package app.playback2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import app.core.PlayerTaskRunnable;

import java.util.function.BiConsumer;

import tv.nova.player.MainActivity;

public final class LivePlaybackController {
    public ExoPlayer player;
    public boolean builtForLive;
    public boolean reachedReady;
    public boolean tsFallbackTried;
    /**
     * Attempts within the current window; reaching 5 ends retrying. totalReconnects counts every
     * scheduled attempt and is never reset in this class.
     */
    public int reconnectAttempts;
    public int totalReconnects;
    /**
     * elapsedRealtime of the first failure in the current window, or 0 while no window is open.
     */
    public long reconnectWindowStart;
    /**
     * One-off delay for the next reconnect: a positive value replaces the backoff once and is then
     * zeroed.
     */
    public long nextReconnectDelayMs;
    public DeferredFocusTask pendingReconnect;
    public PlayerTaskRunnable reconnectWindowReset;
    public Runnable pendingTask;
    /**
     * Negative means no smoothness profile chosen yet; fallbackToTs then uses 1.
     */
    public int smoothnessProfile = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The URL being played; fallbackToTs compares it with the channel's HLS URL and swaps in the
     * TS URL.
     */
    public String currentUrl = "";
    public String streamType = "Unknown";
    public final Context context;

    /**
     * Keeps the application context rather than the activity; it is used for toasts and for
     * building media sources.
     */
    public LivePlaybackController(MainActivity activity) {
        this.context = activity.getApplicationContext();
    }

    /**
     * Drops every queued retry and window timer and zeroes the attempt count and window. The next
     * failure then opens a fresh 60-second window with the shortest delay.
     */
    public final void cancelReconnects() {
        cancelPendingTask();
        DeferredFocusTask reconnect = this.pendingReconnect;
        if (reconnect != null) {
            handler.removeCallbacks(reconnect);
        }
        this.pendingReconnect = null;
        PlayerTaskRunnable windowReset = this.reconnectWindowReset;
        if (windowReset != null) {
            handler.removeCallbacks(windowReset);
        }
        this.reconnectWindowReset = null;
        this.reconnectAttempts = 0;
        this.reconnectWindowStart = 0L;
    }

    public final void cancelPendingTask() {
        Runnable task = this.pendingTask;
        if (task != null) {
            this.handler.removeCallbacks(task);
            this.pendingTask = null;
        }
    }

    /**
     * Reconnects are cancelled before the engine is torn down, so no queued retry runs against a
     * released player. The smoothness profile and builtForLive flag are reset even when no player exists.
     */
    public final void release() {
        cancelReconnects();
        ExoPlayer playbackEngine = this.player;
        if (playbackEngine != null) {
            playbackEngine.release();
            this.player = null;
        }
        this.smoothnessProfile = -1;
        this.builtForLive = false;
    }

    public final void scheduleReconnect(ChannelInfo channel, ExoPlayer playbackEngine, boolean allowCrossProtocolRedirects, String reason, boolean rebuildSource, Runnable onExhausted, Runnable onRetry) {
        // Failures reported for a stale engine or with no channel are ignored.
        if (playbackEngine != this.player || channel == null) {
            return;
        }
        // Only one reconnect may be queued at a time; repeated error callbacks before it fires are
        // dropped, not counted.
        if (this.pendingReconnect != null) {
            Log.d("NovaLivePlayback", "Reconnect already pending; ignoring duplicate trigger reason=" + reason);
            return;
        }
        cancelPendingTask();
        if (reason == null || reason.isEmpty()) {
            reason = "unknown";
        }
        long now = SystemClock.elapsedRealtime();
        // The first failure opens a 60-second window and posts a timer for its end.
        if (this.reconnectWindowStart == 0) {
            this.reconnectWindowStart = now;
            this.reconnectWindowReset = new PlayerTaskRunnable(this, playbackEngine, 14);
            long windowMs = 60000;
            handler.postDelayed(this.reconnectWindowReset, windowMs);
        }
        int previousAttempts = this.reconnectAttempts;
        // Gives up after 5 attempts, or once 60s have passed since the window opened. It then
        // closes the window, so a later failure starts over. onExhausted runs before the toast is
        // shown.
        if (previousAttempts >= 5 || now - this.reconnectWindowStart >= 60000) {
            Log.w("NovaLivePlayback", "Live reconnect exhausted: reason=" + reason + " attempts=" + this.reconnectAttempts);
            this.reconnectAttempts = 0;
            this.reconnectWindowStart = 0L;
            PlayerTaskRunnable windowReset = this.reconnectWindowReset;
            if (windowReset != null) {
                handler.removeCallbacks(windowReset);
            }
            this.reconnectWindowReset = null;
            onExhausted.run();
            Toast.makeText(this.context, "Live stream connection failed after several retries. Check the source and network.", Toast.LENGTH_LONG).show();
            return;
        }
        this.reconnectAttempts = previousAttempts + 1;
        this.totalReconnects++;
        // With no override, previousAttempts 0, 1, 2, 3 and 4 give 1500, 3000, 6000, 12000 and
        // 24000 ms. The shift limit of 6 and the 24000 cap keep larger counts from growing
        // further.
        long overrideDelay = this.nextReconnectDelayMs;
        // Exponential backoff from 1.5s, capped at 24s, unless a one-off delay was requested
        long delayMs = overrideDelay > 0 ? overrideDelay : Math.min(1500L << Math.max(0, Math.min(6, previousAttempts)), 24000L);
        this.nextReconnectDelayMs = 0L;
        Log.i("NovaLivePlayback", "Scheduling live reconnect: reason=" + reason + " attempt=" + this.reconnectAttempts + "/5 delayMs=" + delayMs + " streamType=" + this.streamType);
        // onRetry runs first. The queued task is then built with this engine, channel, rebuild
        // flag and redirect setting, and posted after the delay.
        onRetry.run();
        this.pendingReconnect = new DeferredFocusTask(this, playbackEngine, rebuildSource, channel, allowCrossProtocolRedirects);
        handler.postDelayed(this.pendingReconnect, delayMs);
    }

    /**
     * Returns true only when it switched playback: the fallback was not yet tried, both URLs
     * exist, and the current URL is still the HLS one. A stale engine, a missing channel or any
     * other state returns false and leaves playback untouched.
     */
    public final boolean fallbackToTs(ChannelInfo channel, ExoPlayer playbackEngine, boolean allowCrossProtocolRedirects, PlayerTickTask fallbackTask, BiConsumer onUrlChanged, Runnable onFallback) {
        if (playbackEngine != this.player || channel == null) {
            return false;
        }
        if ((!this.tsFallbackTried) && channel.tsUrl != null && channel.hlsUrl != null && this.currentUrl.equals(channel.hlsUrl)) {
            this.tsFallbackTried = true;
            // Cancels the caller's pending fallback task, so it does not fire after the switch.
            if (fallbackTask != null) {
                this.handler.removeCallbacks(fallbackTask);
            }
            this.currentUrl = channel.tsUrl;
            this.streamType = PlaybackFormats.detectStreamType(channel.tsUrl);
            Log.w("NovaLivePlayback", "HLS failed before ready; retrying this channel as TS");
            // A negative profile means none was chosen, so profile 1 is used; for example -1
            // yields 1, while 2 stays 2.
            playbackEngine.setMediaSource(PlaybackFormats.createMediaSource(this.context, this.currentUrl, this.smoothnessProfile < 0 ? 1 : this.smoothnessProfile, channel, allowCrossProtocolRedirects));
            playbackEngine.prepare();
            playbackEngine.play();
            // The caller is told the new URL for this channel before onFallback runs.
            onUrlChanged.accept(channel, this.currentUrl);
            onFallback.run();
            return true;
        }
        return false;
    }
}
