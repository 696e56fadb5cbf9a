/*
 * Handles D-pad focus moves between the settings panel's tab column and its page content. Mode 0
 * sends D-pad left to the selected tab view; any other mode sends D-pad right to the default focus
 * view. Only ACTION_DOWN of that one key is consumed. Key-ups and all other keys return false and
 * are left to the framework.
 */
package app.playback2;

import android.view.KeyEvent;
import android.view.View;

public final class FocusKeyListener implements View.OnKeyListener {
    public final int mode;
    public final SettingsPanel settings;

    public FocusKeyListener(SettingsPanel settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (this.mode) {
            case 0: {
                final SettingsPanel settings = this.settings;
                // getClass() acts only as a null check: a null settings throws
                // NullPointerException here, before the key is looked at.
                settings.getClass();
                boolean handled = false;
                // D-pad left moves focus to the selected tab
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View focusView = settings.selectedTabView;
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                    // The key is consumed even when selectedTabView is null, so focus does not move
                    // on its own.
                    handled = true;
                }
                return handled;
            }
            default: {
                final SettingsPanel settings = this.settings;
                settings.getClass();
                boolean handled = false;
                // Only the key-down is consumed, so the matching key-up still reaches the
                // framework.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            View focusView = settings.defaultFocusView;
                            if (focusView != null) {
                                focusView.requestFocus();
                            }
                            // As in mode 0, the key is consumed even when defaultFocusView is
                            // null, so focus stays where it is.
                            handled = true;
                            break;
                        }
                        default: {
                        }
                    }
                }
                return handled;
            }
        }
    }
}
