package app.playback2;

import android.util.Log;

import androidx.media3.common.Player;

/**
 * Posted 15 s after a live stream reaches the ready state following failures: if it is still
 * ready, the reconnect counters and window are reset, so a later failure starts with a fresh
 * budget of five attempts.
 */
public final class ScheduledAction implements Runnable {
    public final LivePlaybackController live;
    public final int kind;

    public ScheduledAction(LivePlaybackController live, int kind) {
        this.live = live;
        this.kind = kind;
    }

    @Override
    public final void run() {
        live.pendingTask = null;
        if (live.player != null && live.player.getPlaybackState() == Player.STATE_READY) {
            live.reconnectAttempts = 0;
            live.reconnectWindowStart = 0L;
            if (live.reconnectWindowReset != null) live.handler.removeCallbacks(live.reconnectWindowReset);
            live.reconnectWindowReset = null;
            Log.d("NovaLivePlayback", "Live playback stable for 15 s; reconnect counters reset");
        }
    }
}
