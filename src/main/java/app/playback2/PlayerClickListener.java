package app.playback2;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Toast;

import tv.nova.player.MainActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerOverlay presenter;

    public PlayerClickListener(PlayerOverlay presenter, int kind) {
        this.kind = kind;
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        // kind 0 exits fullscreen, 1 opens the stream in VLC, anything else switches to landscape.
        switch (this.kind) {
            case 0: {
                this.presenter.exitFullscreen();
                break;
            }
            case 1: {
                final PlayerOverlay lVlcIntentLauncher = this.presenter;
                final MainActivity lHost = lVlcIntentLauncher.activity;
                if (!IptvUtils.isVlcInstalled(lHost)) {
                    Toast.makeText(lHost, "VLC is not installed. Get it in Settings → Video player.", Toast.LENGTH_LONG).show();
                } else {
                    ChannelInfo lCurrent = lVlcIntentLauncher.stream;
                    // "Playing in VLC" is shown only when playInVlc reports success.
                    if (lVlcIntentLauncher.streamManager.playInVlc(lCurrent)) {
                        lVlcIntentLauncher.showMessage("Playing in VLC");
                    }
                }
                break;
            }
            default: {
                final PlayerOverlay lWheelNavigator = this.presenter;
                // Sets isPaused, then asks for sensor landscape, which follows the device between
                // both landscape directions.
                lWheelNavigator.isPaused = true;
                lWheelNavigator.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }
}
