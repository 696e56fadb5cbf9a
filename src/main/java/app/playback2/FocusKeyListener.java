package app.playback2;

import android.view.KeyEvent;
import android.view.View;

public final class FocusKeyListener implements View.OnKeyListener {
    public final int mode;
    public final ChannelSettingsView settings;

    public FocusKeyListener(ChannelSettingsView panel, int kind) {
        this.mode = kind;
        this.settings = panel;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // mode 0 handles D-pad left (21) and any other mode handles D-pad right (22), on key down
        // only.
        switch (this.mode) {
            case 0: {
                final ChannelSettingsView lAdapter = this.settings;
                lAdapter.getClass();
                boolean lHandled = false;
                // D-pad left moves focus to the menu view
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == 21) {
                    View lView = lAdapter.selectedTabView;
                    if (lView != null) {
                        lView.requestFocus();
                    }
                    // The key is consumed even when menuFocusView is null, so focus does not move
                    // on its own.
                    lHandled = true;
                }
                return lHandled;
            }
            default: {
                final ChannelSettingsView lAdapter = this.settings;
                lAdapter.getClass();
                boolean lHandled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Consumed even when defaultFocusView is null. Other keys pass through.
                        case 22: {
                            View lView = lAdapter.defaultFocusView;
                            if (lView != null) {
                                lView.requestFocus();
                            }
                            lHandled = true;
                            break;
                        }
                        default: {
                        }
                    }
                }
                return lHandled;
            }
        }
    }
}
