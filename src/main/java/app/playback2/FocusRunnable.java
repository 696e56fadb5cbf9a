package app.playback2;

import android.media.AudioManager;
import android.view.View;
import android.widget.LinearLayout;

import app.callback.ActionEvent;
import app.callback.PlayerEventHub;
import tv.nova.player.R;

public final class FocusRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;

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

    public FocusRunnable(z.D_2 channelList, int categoryIndex, boolean unused) {
        this.mode = 3;
        this.target = channelList;
        this.index = categoryIndex;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Focus the given player control, falling back to play/pause.
                MovieScreen browser = (MovieScreen) target;
                ChannelBrowser state = browser.state;
                View item = state.playerView.findViewById(index);
                if (item == null) item = state.playerView.findViewById(R.id.exo_play_pause);
                if (item != null) {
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
                z.d_2 manager = ((z.c_2) target).b;
                switch (index) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        if (index != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            s.c_2 attributes = manager.d;
                            if (!(attributes != null && attributes.a == 1)) {
                                manager.b(4);
                                return;
                            }
                        }
                        z.v_2 listener = manager.c;
                        if (listener != null) {
                            z.y_2 engine = listener.a;
                            engine.W(0, 1, engine.D());
                        }
                        manager.b(3);
                        return;
                    }
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        z.v_2 listener = manager.c;
                        if (listener != null) {
                            z.y_2 engine = listener.a;
                            engine.W(-1, 2, engine.D());
                        }
                        manager.a();
                        manager.b(1);
                        return;
                    }
                    case AudioManager.AUDIOFOCUS_GAIN: {
                        manager.b(2);
                        z.v_2 listener = manager.c;
                        if (listener != null) {
                            z.y_2 engine = listener.a;
                            engine.W(1, 1, engine.D());
                        }
                        return;
                    }
                    default:
                        G1.b_2.n(index, "Unknown focus change type: ", "AudioFocusManager");
                        return;
                }
            }
            default: {
                z.D_2 channelList = (z.D_2) target;
                int groupId = channelList.h[index].i;
                PlayerEventHub hub = channelList.E;
                hub.sendEvent(hub.currentEventTime(), 1033, new ActionEvent(groupId));
                return;
            }
        }
    }
}
