package app.playback2;

import android.view.View;

/**
 * Action 0 adjusts focus and controls on the player view; every other action refreshes the debug
 * overlay.
 */
public final class DeferredActionRunnable implements Runnable {
    public final int action;
    public final PlayerHost controller;

    public DeferredActionRunnable(PlayerHost playbackController, int i) {
        this.action = i;
        this.controller = playbackController;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PlayerHost playbackController = this.controller;
                ChannelBrowser channelBrowser = playbackController.host;
                View view = channelBrowser.playerView;
                // Nothing happens when the player view does not exist yet.
                if (view != null) {
                    View viewFindViewById = view.findViewById(2131296314);
                    // Focus is pulled to the player only in fullscreen or when it already holds
                    // focus, so a focused list elsewhere keeps its focus.
                    if (playbackController.fullscreen || channelBrowser.playerView.hasFocus()) {
                        channelBrowser.playerView.setDescendantFocusability(131072);
                        channelBrowser.playerView.requestFocus();
                    }
                    channelBrowser.playerView.hideController();
                    if (viewFindViewById != null) {
                        viewFindViewById.setVisibility(8);
                    }
                    // In fullscreen the controller is turned off after the view has been handled,
                    // so the surface shows only video.
                    if (playbackController.fullscreen) {
                        channelBrowser.playerView.setUseController(false);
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
            default:
                this.controller.updateDebugOverlay();
                break;
        }
    }
}
