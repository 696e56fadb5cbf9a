/*
 * Makes the keyboard's Done action click the dialog's positive button, so confirming from the
 * keyboard follows the button's path; other actions return false and keep their default handling.
 */
package app.playback2;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class ImeDoneListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public ImeDoneListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }
}
