package app.playback2;

import android.view.View;
import android.widget.Toast;

/**
 * One runnable per kind. Kinds 1 and 2 repost themselves, and the other kinds run once.
 */
public final class PlayerTickTask implements Runnable {
    public final int kind;
    public final PlaybackController player;

    public PlayerTickTask(PlaybackController player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Retry format probing only while the prober still targets the current channel.
                PlaybackController player = this.player;
                ChannelInfo channel = player.session.channel;
                FormatProber prober = player.formatProber;
                // Passing this task as the retry runnable lets the prober schedule this same check
                // again.
                if (!prober.stopped && channel != null && prober.exoPlayer != null && prober.channelUrl.equals(channel.url)) {
                    prober.tryFormats(channel, prober.exoPlayer, player.session.source, this,
                            new PlayerErrorReporter(player, 0), new PlayerFailureHandler(player, 1));
                }
                break;
            }
            case 1: {
                PlaybackController player = this.player;
                player.updateOverlay();
                View overlay = player.overlayView;
                // The one-second overlay refresh stops once the overlay is gone or hidden, and
                // must be posted again to restart.
                if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                    player.handler.postDelayed(this, 1000L);
                }
                break;
            }
            case 2: {
                PlaybackController player = this.player;
                player.saveContinueWatching();
                // Saves progress every 20 s with no stop condition. Only removing this task from
                // the handler ends the loop.
                player.handler.postDelayed(this, 20000L);
                break;
            }
            default: {
                // Start timeout: warn when the player has not reached the ready state (3).
                PlaybackController player = this.player;
                z.y_2 exoPlayer = player.formatProber.exoPlayer;
                if (exoPlayer != null && exoPlayer.E() != 3) {
                    Toast.makeText(player.context,
                            "Video is taking too long to start. Check your connection or press Back and try another title.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
