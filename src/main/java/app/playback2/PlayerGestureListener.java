/*
 * Turns touch gestures on a video view into playback and device adjustments. A double tap either
 * seeks an on-demand stream by ten seconds or toggles the video between zoom and fit. A mostly
 * vertical drag in landscape changes window brightness on the left half and music-stream volume on
 * the right half. onDown must run before each drag's onScroll calls, because it clears the shared
 * scroll flag and the volume remainder that those calls build up.
 */
package app.playback2;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerOverlay controller;
    /**
     * One-element array so the drag-started flag set here is shared with the holder of the same
     * array.
     */
    public final boolean[] scrolling;
    public final PlayerView videoView;
    public final AudioManager audioManager;

    public PlayerGestureListener(
            PlayerOverlay controller,
            boolean[] scrolling,
            PlayerView videoView,
            AudioManager audioManager
    ) {
        this.controller = controller;
        this.scrolling = scrolling;
        this.videoView = videoView;
        this.audioManager = audioManager;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        ExoPlayer engine = controller.streamManager.livePlayback.player;
        // With no player the tap is left unconsumed.
        if (engine == null) {
            return false;
        }

        if (PlayerHost.isOnDemand(controller.stream)) {
            // Right half skips forward, left half skips back
            boolean forward = e.getX() > videoView.getWidth() / 2f;
            long offset = forward ? 10000L : -10000L;
            // Left tap at 5000 ms gives -5000, which the later max turns into 0.
            long position = engine.getCurrentPosition() + offset;
            long duration = engine.getDuration();
            // A zero or negative duration, such as an unknown length, skips the upper clamp.
            if (duration > 0L) {
                position = Math.min(position, duration);
            }
            engine.seekTo(Math.max(0L, position));
            controller.showMessage(forward ? "+10 s" : "\u221210 s");
        } else {
            // Any mode other than zoom switches to zoom; zoom switches back to fit.
            boolean fill = videoView.getResizeMode() != AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            videoView.setResizeMode(fill ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            controller.showMessage(fill ? "Fill screen" : "Fit screen");
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        scrolling[0] = false;
        controller.volumeRemainder = 0f;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags are ignored in compact mode, in portrait, and when the start event is missing.
        if (e1 == null || controller.isCompact || controller.activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        // Ignore mostly horizontal drags until a vertical scroll has started
        if (!scrolling[0] && Math.abs(distanceY) < Math.abs(distanceX) * 1.5f) {
            return false;
        }
        scrolling[0] = true;

        // The Math.max(1, ...) guard prevents division by zero on an unlaid view; distanceY is
        // positive for upward drags, so 100 px up on a 1000 px view gives 0.1.
        float dragFraction = distanceY / Math.max(1, videoView.getHeight());
        boolean leftSide = e1.getX() < videoView.getWidth() / 2f;
        if (leftSide) {
            Activity activity = controller.activity;
            Window window = activity.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            float brightness = attributes.screenBrightness;
            // A negative brightness means no window override is set, so adjustment starts from the
            // midpoint.
            if (brightness < 0f) {
                brightness = 0.5f;
            }
            attributes.screenBrightness = Math.max(0.02f, Math.min(1f, brightness + dragFraction));
            window.setAttributes(attributes);
            controller.showMessage("\u2600 " + Math.round(attributes.screenBrightness * 100f) + "%");
        } else if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Accumulate fractional steps until a whole volume step is reached
            controller.volumeRemainder += dragFraction * max;
            // The cast truncates toward zero: 1.5 gives step 1, keeping 0.5, and -1.5 gives -1,
            // keeping -0.5.
            int delta = (int) controller.volumeRemainder;
            if (delta != 0) {
                controller.volumeRemainder -= delta;
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + delta;
                volume = Math.max(0, Math.min(max, volume));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
            controller.showMessage("\ud83d\udd0a " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " / " + max);
        }
        return true;
    }
}
