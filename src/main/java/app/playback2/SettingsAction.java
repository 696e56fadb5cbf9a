/*
 * Runs one settings operation chosen by the action code: some codes open single-choice or text
 * dialogs whose answers go to SettingsDialogListener or ItemActionClickListener, and others flip a
 * stored preference and apply its side effects. Toggle and reload paths end with
 * owner.rebuildPage, while dialog paths return once the dialog is shown.
 */
package app.playback2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class SettingsAction implements Runnable {
    public final SettingsPanel owner;
    public final int action;

    public SettingsAction(SettingsPanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The checked row comes from quality_override, 0 (Auto) when unset; each dialog
                // passes its listener its own code, here 2.
                new AlertDialog.Builder(owner.activity).setTitle("Video quality")
                        .setSingleChoiceItems(new String[]{"Auto \u00b7 adapt to connection", "Up to 480p",
                                "Up to 720p", "Up to 1080p"}, owner.getPlaybackPrefs().getInt("quality_override", 0),
                                new SettingsDialogListener(owner, 2))
                        .setNegativeButton("CANCEL", null).show();
                return;
            case 1:
                SharedPreferences prefs = owner.getPlaybackPrefs();
                // prefer_hls defaults to true, so the first tap stores false.
                boolean preferHls = !prefs.getBoolean("prefer_hls", true);
                prefs.edit().putBoolean("prefer_hls", preferHls).apply();
                PlaybackFormats.clearWorkingFormats(owner.activity);
                owner.rebuildPage();
                return;
            case 2:
                boolean enabled = owner.getPlaybackPrefs().getBoolean("debug_overlay", false);
                owner.getPlaybackPrefs().edit().putBoolean("debug_overlay", !enabled).apply();
                PlayerHost playback = owner.store.account.playback;
                View overlay = playback.debugOverlay;
                if (overlay != null) {
                    // enabled holds the old value: turning on shows the overlay, turning off
                    // hides it. Callbacks are removed first so this code queues at most one
                    // refresher.
                    overlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
                    playback.handler.removeCallbacks(playback.overlayRefresher);
                    if (!enabled) {
                        playback.handler.post(playback.overlayRefresher);
                    }
                }
                owner.rebuildPage();
                return;
            case 3:
                // provider_enabled defaults to true, so the first tap stores false.
                boolean providerEnabled = !IptvUtils.guidePrefs(owner.activity).getBoolean("provider_enabled", true);
                owner.activity.getApplicationContext().getSharedPreferences("tv_guide", Context.MODE_PRIVATE).edit().putBoolean("provider_enabled", providerEnabled).apply();
                owner.rebuildPage();
                return;
            case 4:
                // The extra_guides flag defaults to off; the toast says nothing loads until Reload
                // TV Guide is used.
                boolean extraEnabled = owner.activity.getApplicationContext().getSharedPreferences("extra_guides", Context.MODE_PRIVATE).getBoolean("enabled", false);
                owner.activity.getApplicationContext().getSharedPreferences("extra_guides", Context.MODE_PRIVATE).edit().putBoolean("enabled", !extraEnabled).apply();
                Toast.makeText(owner.activity, !extraEnabled ? "Extra TV guides are on. Tap Reload TV Guide to load them now."
                        : "Extra TV guides are off. Tap Reload TV Guide to apply it now.", Toast.LENGTH_LONG).show();
                owner.rebuildPage();
                return;
            case 5:
                TextView urlInput = IptvUtils.createFormField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, owner.activity, "https://example.com/guide.xml.gz");
                // The field is prefilled with the saved custom_url, or empty when none is saved.
                urlInput.setText(IptvUtils.guidePrefs(owner.activity).getString("custom_url", ""));
                LinearLayout dialogInputLayout = new LinearLayout(owner.activity);
                dialogInputLayout.setOrientation(LinearLayout.VERTICAL);
                dialogInputLayout.setPaddingRelative(IptvUtils.dpToPx(owner.activity, 20.0f), IptvUtils.dpToPx(owner.activity, 8.0f), IptvUtils.dpToPx(owner.activity, 20.0f), 0);
                dialogInputLayout.addView(urlInput);
                // SAVE gets a null listener and is rewired after show(), because getButton only
                // returns the button once the dialog is showing, and a listener set this way keeps
                // the dialog from closing by itself, leaving ItemActionClickListener to decide.
                AlertDialog customGuideDialog = new AlertDialog.Builder(owner.activity).setTitle("My guide link").setView(dialogInputLayout).setPositiveButton("SAVE", null).setNeutralButton("REMOVE", new SettingsDialogListener(owner, 1)).setNegativeButton("CANCEL", null).show();
                customGuideDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ItemActionClickListener(owner, urlInput, customGuideDialog, 2));
                return;
            case 6:
                LoginScreen login = owner.store.login;
                String toast;
                AppState state = login.appState;
                ArrayList channels = SportsHelper.uniqueChannels(state);
                // With no channels, the guide is left untouched.
                if (channels.isEmpty()) {
                    toast = "Connect a service first.";
                } else {
                    // The guide is reset and its views refreshed before loadChannels starts
                    // fetching for the unique channels.
                    state.guide.reset();
                    login.activity.refreshGuideViews();
                    login.loadChannels(channels);
                    toast = "Reloading the TV guide…";
                }
                // The toast reports either the missing service or the started reload; the page is
                // rebuilt in both cases.
                Toast.makeText(owner.activity, toast, Toast.LENGTH_SHORT).show();
                owner.rebuildPage();
                return;
            case 7:
                // The checked row is IptvUtils.getPlayerChoice, and the pick goes to
                // SettingsDialogListener code 3.
                new AlertDialog.Builder(owner.activity).setTitle("Video player")
                        .setSingleChoiceItems(new String[]{"Built-in  \u00b7  recommended, keeps the live preview",
                                "VLC  \u00b7  opens every channel, movie and episode in VLC"}, IptvUtils.getPlayerChoice(owner.activity),
                                new SettingsDialogListener(owner, 3))
                        .setNegativeButton("CANCEL", null).show();
                return;
            default:
                String[] labels = new String[PlaybackFormats.presets.length + 1];
                for (int index = 0; index < PlaybackFormats.presets.length; index++) {
                    Preset profile = PlaybackFormats.presets[index];
                    // Each preset line shows liveOffsetMs truncated to whole seconds, so 4500 ms
                    // reads about 4 seconds.
                    labels[index] = profile.label + "  \u00b7  about " + profile.liveOffsetMs / 1000 + " seconds behind live";
                }
                labels[3] = "Auto  \u00b7  starts Balanced; raises after stalls";
                // The selection goes to SettingsDialogListener code 0, with the stored smoothness
                // profile checked.
                new AlertDialog.Builder(owner.activity).setTitle("Playback smoothness")
                        .setSingleChoiceItems(labels, PlaybackFormats.getSmoothnessProfile(owner.activity), new SettingsDialogListener(owner, 0))
                        .setNegativeButton("CANCEL", null).show();
                return;
        }
    }
}
