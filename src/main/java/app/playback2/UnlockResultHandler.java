/*
 * Receives the result of an unlock request made from a dialog. On success it closes the dialog,
 * shows the message in a long toast and runs the movies loader. On failure it keeps the dialog
 * open, shows the message in light red and re-enables the submit button for another try.
 */
package app.playback2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tv.nova.player.MainActivity;

public final class UnlockResultHandler implements ResultCallback {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final MoviesLoadRunner moviesLoadRunner;
    public final TextView statusText;
    public final Button submitButton;

    public UnlockResultHandler(AlertDialog alertDialog, MainActivity mainActivity, MoviesLoadRunner moviesLoadRunner, TextView textView, Button button) {
        this.dialog = alertDialog;
        this.activity = mainActivity;
        this.moviesLoadRunner = moviesLoadRunner;
        this.statusText = textView;
        this.submitButton = button;
    }

    @Override
    public final void onResult(String str, boolean z) {
        Dialog dialog = this.dialog;
        MainActivity mainActivity = this.activity;
        MoviesLoadRunner moviesLoadRunner = this.moviesLoadRunner;
        TextView textView = this.statusText;
        Button button = this.submitButton;
        if (z) {
            dialog.dismiss();
            Toast.makeText(mainActivity, str, 1).show();
            moviesLoadRunner.run();
            return;
        }
        // A positive LicenseInfo.pendingChecks replaces the received message with a wait notice;
        // for example 30 gives "Too many attempts. Try again in 30s."
        int i = LicenseInfo.pendingChecks;
        if (i > 0) {
            str = "Too many attempts. Try again in " + i + "s.";
        }
        textView.setText(str);
        textView.setTextColor(Color.rgb(255, 130, 130));
        button.setEnabled(true);
    }
}
