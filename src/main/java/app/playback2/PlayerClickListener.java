package app.playback2;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Toast;

import tv.nova.player.MainActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerOverlay overlay;

    public PlayerClickListener(PlayerOverlay overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View v) {
        // kind 0 closes the overlay, 1 opens the stream in VLC, anything else switches to landscape.
        switch (this.kind) {
            case 0: {
                this.overlay.close();
                break;
            }
            case 1: {
                final MainActivity activity = overlay.activity;
                if (!IptvUtils.isVlcInstalled(activity)) {
                    Toast.makeText(activity, "VLC is not installed. Get it in Settings → Video player.", Toast.LENGTH_LONG).show();
                } else {
                    ChannelInfo current = overlay.stream;
                    // "Playing in VLC" is shown only when playInVlc reports success.
                    if (overlay.streamManager.playInVlc(current)) {
                        overlay.showMessage("Playing in VLC");
                    }
                }
                break;
            }
            default: {
                // Sets landscapeLocked, then asks for sensor landscape, which follows the device
                // between both landscape directions.
                overlay.landscapeLocked = true;
                overlay.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }
}
