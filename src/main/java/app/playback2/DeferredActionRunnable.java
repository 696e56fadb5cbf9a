/*
 * Runs one of two deferred player-screen actions chosen by an integer code, built to be posted as
 * a Runnable. Code 0 hides the player's on-screen controller and, when fullscreen or when the
 * player view already holds focus, moves focus onto the player view itself. Every other code
 * refreshes the debug overlay through the PlayerHost.
 */
package app.playback2;

import android.view.View;
import android.view.ViewGroup;

import tv.nova.player.R;

public final class DeferredActionRunnable implements Runnable {
    public final int action;
    public final PlayerHost controller;

    public DeferredActionRunnable(PlayerHost controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                AppState browser = controller.host;
                View view = browser.playerView;
                // When the player view has not been created or has been cleared, action 0 does
                // nothing, so a late run after the view is gone has no effect.
                if (view != null) {
                    View controllerView = view.findViewById(R.id.exo_controller);
                    if (controller.fullscreen || browser.playerView.hasFocus()) {
                        // FOCUS_BEFORE_DESCENDANTS lets the player view take focus itself ahead of
                        // its controller buttons, so the following requestFocus lands on the view.
                        browser.playerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                        browser.playerView.requestFocus();
                    }
                    browser.playerView.hideController();
                    if (controllerView != null) {
                        controllerView.setVisibility(View.GONE);
                    }
                    // In fullscreen the controller is also disabled, so key presses cannot bring
                    // it back until it is enabled again.
                    if (controller.fullscreen) {
                        browser.playerView.setUseController(false);
                    }
                    break;
                }
                break;
            case 1:
                this.controller.updateDebugOverlay();
                break;
            case 2:
                this.controller.updateDebugOverlay();
                break;
            case 3:
                this.controller.updateDebugOverlay();
                break;
            case 4:
                this.controller.updateDebugOverlay();
                break;
            case 5:
                this.controller.updateDebugOverlay();
                break;
            case 6:
                this.controller.updateDebugOverlay();
                break;
            // Codes 1 through 6 and any unknown code all take this same overlay refresh.
            default:
                this.controller.updateDebugOverlay();
                break;
        }
    }
}
