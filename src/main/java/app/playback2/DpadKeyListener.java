/*
 * Moves D-pad left and right between panels. Each listener acts only on ACTION_DOWN and returns
 * true for the keys it handles, so the default focus search is skipped, and false for other keys
 * and for key-up events. Mode 0 sends right to a given view and left to the player controls; any
 * other mode sends right to the ListView target and left to the given view.
 */
package app.playback2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.media3.ui.PlayerView;

import tv.nova.player.R;

public final class DpadKeyListener implements View.OnKeyListener {
    public final int mode;
    public final Object target;
    public final View view;

    public DpadKeyListener(Object target, View view, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0: {
                // Right moves focus to the given panel, left back to the player controls.
                LiveChannelScreen browser = (LiveChannelScreen) target;
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // With a null view, right falls into the branch below and, not being left, is
                    // returned unhandled.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && view != null) {
                        view.requestFocus();
                    } else {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                            return handled;
                        }
                        AppState state = browser.state;
                        PlayerView playerView = state.playerView;
                        if (playerView != null) {
                            // The controller is shown first and the focus move is posted, so the
                            // fullscreen button is looked up after the controls are visible; left
                            // is consumed even when there is no player view.
                            playerView.showController();
                            state.playerView.post(new FocusRunnable(R.id.exo_fullscreen, 0, browser));
                        }
                    }
                    handled = true;
                }
                return handled;
            }
            default: {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        ((ListView) target).requestFocus();
                    } else {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                            return handled;
                        }
                        view.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            }
        }
    }
}
