package app.playback2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.nova.player.MainActivity;

/**
 * Runs one settings action chosen by the index given at construction.
 */
public final class SettingsAction implements Runnable {
    public final ChannelSettingsView owner;
    public final int action;

    public SettingsAction(ChannelSettingsView owner, int idx) {
        this.action = idx;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The preselected choice comes from quality_override, defaulting to 0, the Auto
                // entry.
                new AlertDialog.Builder(owner.activity).setTitle("Video quality")
                        .setSingleChoiceItems(new String[]{"Auto \u00b7 adapt to connection", "Up to 480p",
                                "Up to 720p", "Up to 1080p"}, owner.getPlaybackPrefs().getInt("quality_override", 0),
                                new SettingsDialogListener(owner, 2))
                        .setNegativeButton("CANCEL", (DialogInterface.OnClickListener) null).show();
                return;
            case 1:
                SharedPreferences prefs = owner.getPlaybackPrefs();
                // The default is true, so the first toggle turns HLS off.
                boolean preferHls = !prefs.getBoolean("prefer_hls", true);
                prefs.edit().putBoolean("prefer_hls", preferHls).apply();
                // Formats remembered under the previous setting are cleared after the switch.
                PlaybackFormats.clearWorkingFormats(owner.activity);
                owner.rebuildPage();
                return;
            case 2:
                boolean enabled = owner.getPlaybackPrefs().getBoolean("debug_overlay", false);
                owner.getPlaybackPrefs().edit().putBoolean("debug_overlay", !enabled).apply();
                PlayerHost playback = owner.store.account.playback;
                View overlay = playback.debugOverlay;
                if (overlay != null) {
                    // enabled holds the old value: turning on shows the overlay (0), turning off
                    // hides it (8). Callbacks are removed first so this code queues at most one
                    // refresher.
                    overlay.setVisibility(enabled ? 8 : 0);
                    playback.handler.removeCallbacks(playback.overlayRefresher);
                    if (!enabled) {
                        playback.handler.post(playback.overlayRefresher);
                    }
                }
                owner.rebuildPage();
                return;
            case 3:
                Context ta = owner.activity;
                // The default is true, so the first tap disables the provider.
                boolean enabled4 = !IptvUtils.guidePrefs(ta).getBoolean("provider_enabled", true);
                ta.getApplicationContext().getSharedPreferences("tv_guide", 0).edit().putBoolean("provider_enabled", enabled4).apply();
                owner.rebuildPage();
                return;
            case 4:
                Context ha = owner.activity;
                boolean enabled5 = ha.getApplicationContext().getSharedPreferences("extra_guides", 0).getBoolean("enabled", false);
                ha.getApplicationContext().getSharedPreferences("extra_guides", 0).edit().putBoolean("enabled", !enabled5).apply();
                Toast.makeText(ha, !enabled5 ? "Extra TV guides are on. Tap Reload TV Guide to load them now."
                        : "Extra TV guides are off. Tap Reload TV Guide to apply it now.", Toast.LENGTH_LONG).show();
                owner.rebuildPage();
                return;
            case 5:
                MainActivity ka = owner.activity;
                TextView urlInput = IptvUtils.createFormField(17, ka, "https://example.com/guide.xml.gz");
                urlInput.setText(IptvUtils.guidePrefs(ka).getString("custom_url", ""));
                LinearLayout dialogInputLayout = new LinearLayout(ka);
                dialogInputLayout.setOrientation(1);
                dialogInputLayout.setPaddingRelative(IptvUtils.dpToPx(ka, 20.0f), IptvUtils.dpToPx(ka, 8.0f), IptvUtils.dpToPx(ka, 20.0f), 0);
                dialogInputLayout.addView(urlInput);
                AlertDialog customGuideDialog = new AlertDialog.Builder(ka).setTitle("My guide link").setView(dialogInputLayout).setPositiveButton("SAVE", (DialogInterface.OnClickListener) null).setNeutralButton("REMOVE", new SettingsDialogListener(owner, 1)).setNegativeButton("CANCEL", (DialogInterface.OnClickListener) null).show();
                // The listener is set after show(), so SAVE is handled here instead of closing the
                // dialog automatically.
                customGuideDialog.getButton(-1).setOnClickListener(new ItemActionClickListener(owner, urlInput, customGuideDialog, 2));
                return;
            case 6:
                LoginScreen ia = owner.store.login;
                String toast;
                ChannelBrowser sa = ia.appState;
                ArrayList accounts = SportsHelper.uniqueChannels(sa);
                // With no accounts, the guide is left untouched.
                if (accounts.isEmpty()) {
                    toast = "Connect a service first.";
                } else {
                    // The guide is reset and the activity told before channels are loaded again.
                    sa.guide.reset();
                    ia.activity.stopPlayback();
                    ia.loadChannels(accounts);
                    toast = "Reloading the TV guide…";
                }
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(owner.activity, toast, 0).show();
                owner.rebuildPage();
                return;
            case 7:
                MainActivity pa = owner.activity;
                new AlertDialog.Builder(pa).setTitle("Video player")
                        .setSingleChoiceItems(new String[]{"Built-in  \u00b7  recommended, keeps the live preview",
                                "VLC  \u00b7  opens every channel, movie and episode in VLC"}, IptvUtils.getPlayerChoice(pa),
                                new SettingsDialogListener(owner, 3))
                        .setNegativeButton("CANCEL", (DialogInterface.OnClickListener) null).show();
                return;
            default:
                String[] labels = new String[PlaybackFormats.presets.length + 1];
                for (int index = 0; index < PlaybackFormats.presets.length; index++) {
                    Preset profile = PlaybackFormats.presets[index];
                    // Integer division truncates, so 9500 ms reads as "about 9 seconds".
                    labels[index] = profile.label + "  \u00b7  about " + profile.liveOffsetMs / 1000 + " seconds behind live";
                }
                // The Auto entry is written at index 3.
                labels[3] = "Auto  \u00b7  starts Balanced; raises after stalls";
                MainActivity sma = owner.activity;
                new AlertDialog.Builder(sma).setTitle("Playback smoothness")
                        .setSingleChoiceItems(labels, PlaybackFormats.getSmoothnessProfile(sma), new SettingsDialogListener(owner, 0))
                        .setNegativeButton("CANCEL", (DialogInterface.OnClickListener) null).show();
                return;
        }
    }
}
