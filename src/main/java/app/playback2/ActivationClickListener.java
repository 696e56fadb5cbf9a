/*
 * Validates a typed activation code and hands it to a background activation request. onClick
 * checks the code locally first and stops there if it is incomplete. Otherwise it disables the
 * button, shows a status line, and queues a BackgroundTask on LicenseInfo.workerExecutor. The task
 * gets the application context, the code, the path, a weak activity reference, and an
 * UnlockResultHandler built from the dialog views.
 */
package app.playback2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.nova.player.MainActivity;

/**
 * Handles the activation submit button. It validates the code locally, then posts the request to
 * "/v1/activate" on LicenseInfo.workerExecutor.
 */
public final class ActivationClickListener implements View.OnClickListener {

    public final Button submitButton;
    public final TextView statusView;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final MoviesLoadRunner callback;
    public final EditText codeInput;
    public ActivationClickListener(EditText codeInput, Button submitButton, TextView statusView, MainActivity activity, AlertDialog dialog, MoviesLoadRunner callback) {this.codeInput = codeInput; this.submitButton = submitButton; this.statusView = statusView; this.activity = activity; this.dialog = dialog; this.callback = callback;}

    @Override
    public final void onClick(View v) {
        String code = codeInput.getText().toString().trim();
        if (!IptvUtils.isCompleteCode(code)) { codeInput.setError("Enter the full 12-character code"); return; }
        // Disabling the button before queuing stops repeated taps from sending duplicate requests.
        // The same button and status view are handed to UnlockResultHandler.
        submitButton.setEnabled(false);
        statusView.setText("Contacting the license server…"); statusView.setTextColor(Palette.textSecondary);
        UnlockResultHandler handler = new UnlockResultHandler(dialog, activity, callback, statusView, submitButton);
        // The queued task holds the activity only weakly, so pending work does not keep the
        // activity alive. The application context is passed separately.
        WeakReference<MainActivity> reference = new WeakReference<>(activity);
        LicenseInfo.workerExecutor.execute(new BackgroundTask(activity.getApplicationContext(), code, "/v1/activate",
                reference, handler, 0));
    }
}
