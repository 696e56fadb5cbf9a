/*
 * Every kind, and every button index, ends in dialog.dismiss(); the kind stored at construction
 * does not change the outcome.
 */
package app.playback2;

import android.content.DialogInterface;

/**
 * Dialog button listener that only dismisses the dialog.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: dialog.dismiss(); return;
            case 1: dialog.dismiss(); return;
            default: dialog.dismiss(); return;
        }
    }
}
