/*
 * Runs one deferred focus or playback action chosen by mode, with index acting as a view id, child
 * index, focus-change code or renderer index. Mode 0 focuses a player control, mode 1 a
 * LinearLayout child, mode 2 reacts to an audio focus change, and any other value, 3 from the
 * renderer constructor, reports a renderer event to analytics.
 */
package app.playback2;

import android.media.AudioManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;

import media.analytics.RendererReadyChangedEvent;
import media.analytics.AnalyticsCollector;

import media.player.AudioFocusChangeListener;
import media.player.AudioFocusManager;
import media.player.ComponentListener;
import media.player.ExoPlayerImpl;
import media.player.PlayerInternal;
import tv.nova.player.R;

public final class FocusRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;

    /**
     * Arguments arrive as index, mode, target, unlike the field order; DpadKeyListener uses it
     * with mode 0 and a control id.
     */
    public FocusRunnable(int index, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    /** LinearLayout child focus by index; silently skips if index is out of range. */
    public FocusRunnable(int childIndex, LinearLayout container) {
        this.mode = 1;
        this.target = container;
        this.index = childIndex;
    }

    /**
     * The boolean is never read and only gives this overload its own signature; mode 3 is served
     * by the default branch of run.
     */
    public FocusRunnable(PlayerInternal playerInternal, int rendererIndex, boolean unused) {
        this.mode = 3;
        this.target = playerInternal;
        this.index = rendererIndex;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Focus the given player control, falling back to play/pause.
                LiveChannelScreen browser = (LiveChannelScreen) target;
                AppState state = browser.state;
                View item = state.playerView.findViewById(index);
                // A missing control falls back to play/pause, and with neither present the player
                // view itself takes focus.
                if (item == null) item = state.playerView.findViewById(R.id.exo_play_pause);
                if (item != null) {
                    // Made focusable first, since requestFocus does nothing on a view that cannot
                    // take focus.
                    item.setFocusable(true);
                    item.requestFocus();
                } else {
                    state.playerView.requestFocus();
                }
                return;
            }
            case 1: {
                LinearLayout container = (LinearLayout) target;
                if (index < container.getChildCount()) container.getChildAt(index).requestFocus();
                return;
            }
            case 2: {
                AudioFocusManager manager = ((AudioFocusChangeListener) target).manager;
                // Here index holds the AudioManager focus-change code.
                switch (index) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        // A can-duck loss only sets focus state 4 without updating the player,
                        // unless the audio is speech, which takes the transient-loss path below.
                        if (index != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            AudioAttributes attributes = manager.audioAttributes;
                            if (!(attributes != null && attributes.contentType == C.AUDIO_CONTENT_TYPE_SPEECH)) {
                                manager.setAudioFocusState(4);
                                return;
                            }
                        }
                        // With no player control attached, only the focus state changes.
                        ComponentListener playerControl = manager.playerControl;
                        if (playerControl != null) {
                            ExoPlayerImpl player = playerControl.player;
                            player.updatePlayWhenReady(0, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, player.getPlayWhenReady());
                        }
                        manager.setAudioFocusState(3);
                        return;
                    }
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        ComponentListener playerControl = manager.playerControl;
                        if (playerControl != null) {
                            ExoPlayerImpl player = playerControl.player;
                            player.updatePlayWhenReady(-1, Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS, player.getPlayWhenReady());
                        }
                        // A permanent loss also gives up the focus request before moving to state
                        // 1, unlike the transient case.
                        manager.abandonAudioFocusIfHeld();
                        manager.setAudioFocusState(1);
                        return;
                    }
                    case AudioManager.AUDIOFOCUS_GAIN: {
                        // On gain the state is set before the player is updated, the reverse order
                        // of the loss cases.
                        manager.setAudioFocusState(2);
                        ComponentListener playerControl = manager.playerControl;
                        if (playerControl != null) {
                            ExoPlayerImpl player = playerControl.player;
                            player.updatePlayWhenReady(1, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, player.getPlayWhenReady());
                        }
                        return;
                    }
                    default:
                        // Unknown codes are logged and otherwise ignored.
                        Log.w("AudioFocusManager", "Unknown focus change type: " + index);
                        return;
                }
            }
            default: {
                PlayerInternal playerInternal = (PlayerInternal) target;
                // index must be a valid renderer position, or this throws
                // ArrayIndexOutOfBoundsException; the event carries that renderer's track type and
                // is stamped with the reading period's event time.
                int trackType = playerInternal.renderers[index].trackType;
                AnalyticsCollector analyticsCollector = playerInternal.analyticsCollector;
                analyticsCollector.sendEvent(analyticsCollector.readingPeriodEventTime(), 1033, new RendererReadyChangedEvent(trackType));
                return;
            }
        }
    }
}
