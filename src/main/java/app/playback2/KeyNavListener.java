/*
 * Routes D-pad presses by consuming the key-down and moving focus itself, which bypasses the
 * default focus search. Key-up events and other keys return false, so the system still handles
 * them. Which branch runs depends only on kind, fixed at construction, and that decides how target
 * is cast.
 */
package app.playback2;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.ui.PlayerView;

import tv.nova.player.R;

/**
 * With kind 0, target is a View that left focuses. Any other kind treats target as a
 * ChannelAdapter: right shows the player controls and left returns to the browser list.
 */
public final class KeyNavListener implements View.OnKeyListener {
    public final int kind;
    public final Object target;

    public KeyNavListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled;
        switch(this.kind) {
            case 0:
                handled = false;
                // Only key-down is acted on, so the matching key-up falls through as unhandled.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ((View)this.target).requestFocus();
                    handled = true;
                }
                break;
            default:
                ChannelAdapter adapter = (ChannelAdapter)this.target;
                LiveChannelScreen browser = adapter.owner;
                handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right is consumed even when no player view exists, so focus stays where
                        // it is instead of moving by default.
                        handled = true;
                        PlayerView playerView = browser.state.playerView;
                        if (playerView != null) {
                            playerView.showController();
                            // Posting queues the focus request to run after this key event
                            // returns, rather than during showController.
                            browser.state.playerView.post(new FocusRunnable(R.id.exo_play_pause, 0, browser));
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left is consumed only when a list view exists; otherwise false lets
                        // default navigation move focus.
                        if (browser.listView != null) {
                            browser.listView.requestFocus();
                            handled = true;
                        }
                    }
                }
        }

        return handled;
    }
}
