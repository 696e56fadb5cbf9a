package app.playback2;

import android.content.DialogInterface;
import android.widget.Toast;

import app.account.AccountScreen;
import tv.nova.player.MainActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChannelSettingsView panel;

    public SettingsDialogListener(ChannelSettingsView panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(DialogInterface aButtonParam, int aIndexParam) {
        // kind picks the dialog: 0 smoothness profile, 1 clear custom URL, 2 quality override,
        // anything else player choice. The chosen item index is stored as is.
        switch (this.kind) {
            case 0: {
                final ChannelSettingsView lAdapter = this.panel;
                lAdapter.getPlaybackPrefs().edit().putInt("smoothness_profile", aIndexParam).apply();
                final PlayerHost lManager = (PlayerHost) ((AccountScreen) lAdapter.store.account).playback;
                // Profile 3 also sets fallbackMode to 1 and clears history. Other profiles leave
                // the controller unchanged.
                if (aIndexParam == 3) {
                    lManager.fallbackMode = 1;
                    lManager.history.clear();
                } else {
                    lManager.getClass();
                }
                lAdapter.rebuildPage();
                aButtonParam.dismiss();
                break;
            }
            case 1: {
                final ChannelSettingsView lAdapter = this.panel;
                // Saving an empty string clears the custom URL.
                IptvUtils.saveCustomUrl(lAdapter.activity, "");
                lAdapter.rebuildPage();
                break;
            }
            case 2: {
                final ChannelSettingsView lAdapter = this.panel;
                lAdapter.getPlaybackPrefs().edit().putInt("quality_override", aIndexParam).apply();
                lAdapter.rebuildPage();
                aButtonParam.dismiss();
                break;
            }
            default: {
                final ChannelSettingsView lAdapter = this.panel;
                final MainActivity lActivity = lAdapter.activity;
                // The choice is saved even when VLC is missing. The toast tells the user the
                // built-in player is used until VLC is installed.
                IptvUtils.savePlayerChoice(lActivity, aIndexParam);
                if (aIndexParam == 1 && !IptvUtils.isVlcInstalled(lActivity)) {
                    Toast.makeText(lActivity, "VLC is not installed yet. Install \"VLC for Fire\" from the Appstore; until then the built-in player is used.", Toast.LENGTH_LONG).show();
                }
                lAdapter.rebuildPage();
                aButtonParam.dismiss();
            }
        }
    }
}
