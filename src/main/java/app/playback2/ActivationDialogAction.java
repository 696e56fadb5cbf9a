/*
 * Runs one of two UI actions, chosen by kind, once an activity is available, on a text view held
 * only through a weak reference. Kind 0 copies the message into that view. Any other kind first
 * updates the view's status through LicenseInfo, then opens an activation-code dialog. That
 * dialog's Activate handling and the keyboard's done action are wired through separate listeners
 * that share the same dialog.
 */
package app.playback2;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class ActivationDialogAction implements ActivityCallback {
    public final int kind;
    public final WeakReference viewRef;
    public final String message;

    public ActivationDialogAction(WeakReference viewRef, String message, int kind) {
        this.kind = kind;
        this.viewRef = viewRef;
        this.message = message;
    }

    @Override
    public final void attachActivity(Activity activity) {
        switch (this.kind) {
            case 0: {
                // The view may have been collected; a null referent means this branch does
                // nothing.
                TextView view = (TextView) this.viewRef.get();
                if (view != null) {
                    view.setText(this.message);
                }
                break;
            }
            default: {
                // As in kind 0, a collected view skips the whole dialog, including the status
                // update.
                TextView view = (TextView) this.viewRef.get();
                if (view != null) {
                    LicenseInfo.showStatus(new WeakReference<>(activity), new WeakReference<>(view), "CHECK FOR UPDATE");
                    EditText input = new EditText(activity);
                    input.setSingleLine(true);
                    input.setHint("Activation code");
                    input.setInputType(524289);
                    input.addTextChangedListener(new LicenseTextWatcher(input));
                    // This is 16 dp in pixels, truncated: at density 2.0 it is 32 px, and at 1.5
                    // it is 24 px.
                    int padding = (int) (activity.getResources().getDisplayMetrics().density * 16.0F);
                    input.setPaddingRelative(padding, padding, padding, padding);
                    // The positive button listener is attached on show so the dialog can stay open.
                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Activate Nova TV")
                            .setMessage(this.message).setView(input).setNegativeButton("Not now", new DismissClickListener(0))
                            .setPositiveButton("Activate", null).create();
                    // The show listener gets the code field, the dialog, the activity and the
                    // status view, so it has everything it needs once the dialog's buttons exist.
                    dialog.setOnShowListener(new DialogShowListener(input, dialog, activity, view));
                    // The keyboard action listener is bound to the same dialog, so pressing done
                    // in the field can reach the dialog's own handling.
                    input.setOnEditorActionListener(new ImeDoneListener(dialog));
                    dialog.show();
                }
            }
        }
    }
}
