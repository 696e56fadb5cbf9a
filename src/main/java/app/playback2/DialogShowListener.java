/*
 * When the dialog appears, focuses its text field and attaches an ActivationClickListener in mode
 * 1 to the positive button, passing the field, dialog, activity and message view.
 */
package app.playback2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.activation.ActivationClickListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final EditText editText;
    public final AlertDialog dialog;
    public final Activity activity;
    public final TextView messageView;

    public DialogShowListener(EditText editText, AlertDialog dialog, Activity activity,
                              TextView messageView) {
        this.editText = editText;
        this.dialog = dialog;
        this.activity = activity;
        this.messageView = messageView;
    }

    @Override
    public final void onShow(DialogInterface shownDialog) {
        editText.requestFocus();
        // This happens in onShow because AlertDialog creates its buttons only once shown; the
        // button's own listener replaces the dialog's default handling, so a click no longer
        // dismisses by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new ActivationClickListener(
                        editText, dialog, activity, messageView, 1));
    }
}
