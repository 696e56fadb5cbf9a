package app.playback2;

import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * One runnable per kind. Kinds 1 and 2 repost themselves, and the other kinds run once.
 */
public final class PlayerTickTask implements Runnable {
    public final int kind;
    public final PlayerHost playerHost;

    public PlayerTickTask(PlayerHost playerHost, int kind) {
        this.kind = kind;
        this.playerHost = playerHost;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Fall back from HLS to TS only while the player still plays the current
                // channel's HLS URL and has not reached the ready state.
                ChannelInfo channel = playerHost.host.currentChannel;
                LivePlaybackController live = playerHost.livePlayback;
                // Passing this task lets the fallback remove it from the handler before the
                // source is replaced.
                if (!live.reachedReady && channel != null && live.player != null && live.currentUrl.equals(channel.hlsUrl)) {
                    live.fallbackToTs(channel, live.player, playerHost.host.allowCrossProtocolRedirects, this,
                            new WorkingFormatSaver(playerHost, 0), new DeferredActionRunnable(playerHost, 1));
                }
                break;
            }
            case 1: {
                playerHost.updateDebugOverlay();
                View overlay = playerHost.debugOverlay;
                // The one-second overlay refresh stops once the overlay is gone or hidden, and
                // must be posted again to restart.
                if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                    playerHost.handler.postDelayed(this, 1000L);
                }
                break;
            }
            case 2: {
                playerHost.savePosition();
                // Saves progress every 20 s with no stop condition. Only removing this task from
                // the handler ends the loop.
                playerHost.handler.postDelayed(this, 20000L);
                break;
            }
            default: {
                // Start timeout: warn when the player has not reached the ready state.
                ExoPlayer engine = playerHost.livePlayback.player;
                if (engine != null && engine.getPlaybackState() != Player.STATE_READY) {
                    Toast.makeText(playerHost.activity,
                            "Video is taking too long to start. Check your connection or press Back and try another title.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
