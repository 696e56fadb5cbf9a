/*
 * Handles choices in the settings panel's dialogs. which, the tapped item's position, is stored as
 * the setting's value. Kind 0 saves the smoothness profile, kind 1 clears the custom URL, kind 2
 * saves the quality override, and any other kind saves the player choice. Every kind then rebuilds
 * the settings page so it shows the new value.
 */
package app.playback2;

import android.content.DialogInterface;
import android.widget.Toast;

import tv.nova.player.MainActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsPanel panel;

    public SettingsDialogListener(SettingsPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                this.panel.getPlaybackPrefs().edit().putInt("smoothness_profile", which).apply();
                final PlayerHost playback = this.panel.store.account.playback;
                // Profile 3 also sets fallbackMode to 1 and clears the stall times. Other profiles
                // leave the controller unchanged.
                if (which == 3) {
                    playback.fallbackMode = 1;
                    playback.stallTimes.clear();
                } else {
                    // getClass() only null-checks playback, so a missing controller throws for
                    // these profiles too.
                    playback.getClass();
                }
                this.panel.rebuildPage();
                dialog.dismiss();
                break;
            }
            case 1: {
                // which is not used here: an empty string is saved as the custom URL. This kind
                // does not dismiss the dialog itself.
                IptvUtils.saveCustomUrl(this.panel.activity, "");
                this.panel.rebuildPage();
                break;
            }
            case 2: {
                this.panel.getPlaybackPrefs().edit().putInt("quality_override", which).apply();
                this.panel.rebuildPage();
                dialog.dismiss();
                break;
            }
            default: {
                final MainActivity activity = this.panel.activity;
                // The choice is saved even when VLC is missing. Position 1 is the one checked for
                // VLC, and the toast only warns about it.
                IptvUtils.savePlayerChoice(activity, which);
                if (which == 1 && !IptvUtils.isVlcInstalled(activity)) {
                    Toast.makeText(activity, "VLC is not installed yet. Install \"VLC for Fire\" from the Appstore; until then the built-in player is used.", Toast.LENGTH_LONG).show();
                }
                this.panel.rebuildPage();
                dialog.dismiss();
            }
        }
    }
}
