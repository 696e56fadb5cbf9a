/*
 * Handles clicks on the license screen's input buttons, with the action code fixed at
 * construction. Code 0 clears the code field and refocuses it. Code 1 pastes a normalized code
 * from the clipboard. Any other code closes the activity.
 */
package app.playback2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

public final class InputClickListener implements View.OnClickListener {
    public final int action;
    public final LicenseScreen screen;

    public InputClickListener(LicenseScreen screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.screen.licenseInput.setText("");
                this.screen.licenseInput.requestFocus();
                break;
            case 1:
                Context context = this.screen.activity;
                String pasted = "";
                // Only the first item of the primary clip is read. coerceToText gives a string
                // even for non-text clips. A RuntimeException from the clipboard service leaves
                // pasted empty, so it is reported the same way as an empty clipboard.
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                        ClipData primaryClip = clipboardManager.getPrimaryClip();
                        if (primaryClip != null && primaryClip.getItemCount() != 0) {
                            CharSequence clipText = primaryClip.getItemAt(0).coerceToText(context);
                            if (clipText != null) {
                                pasted = clipText.toString();
                            }
                        }
                    }
                } catch (RuntimeException unused) {
                }
                String code = IptvUtils.normalizeCode(pasted);
                // An empty normalized result sets an inline error on the field and leaves its
                // current text unchanged.
                if (code.isEmpty()) {
                    this.screen.licenseInput.setError("Nothing to paste. Copy your code first.");
                } else {
                    this.screen.licenseInput.setText(code);
                    EditText input = this.screen.licenseInput;
                    // Puts the cursor at the end of the pasted code, so further typing appends to
                    // it.
                    input.setSelection(input.getText().length());
                }
                break;
            default:
                this.screen.activity.finish();
                break;
        }
    }
}
