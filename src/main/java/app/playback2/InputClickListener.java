package app.playback2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Action 0 clears the code field, action 1 pastes from the clipboard, and any other value closes
 * the activity.
 */
public final class InputClickListener implements View.OnClickListener {
    public final int action;
    public final LicenseScreen screen;

    public InputClickListener(LicenseScreen licenseScreen, int i) {
        this.action = i;
        this.screen = licenseScreen;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LicenseScreen licenseScreen = this.screen;
                licenseScreen.licenseInput.setText("");
                licenseScreen.licenseInput.requestFocus();
                break;
            case 1:
                LicenseScreen licenseScreen2 = this.screen;
                Context context = licenseScreen2.activity;
                String string = "";
                // Clipboard access can throw at runtime. Any failure leaves the text empty, which
                // ends in the "nothing to paste" error instead of a crash.
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
                    if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                        ClipData primaryClip = clipboardManager.getPrimaryClip();
                        if (primaryClip != null && primaryClip.getItemCount() != 0) {
                            // Only the first clip item is used. Non-text content is coerced to
                            // text, and a null result counts as empty.
                            CharSequence charSequenceCoerceToText = primaryClip.getItemAt(0).coerceToText(context);
                            if (charSequenceCoerceToText != null) {
                                string = charSequenceCoerceToText.toString();
                            }
                        }
                    }
                } catch (RuntimeException unused) {
                }
                String strNormalizeCode = IptvUtils.normalizeCode(string);
                // Emptiness is checked after normalization, so a clip holding nothing usable gets
                // the error too.
                if (strNormalizeCode.isEmpty()) {
                    licenseScreen2.licenseInput.setError("Nothing to paste. Copy your code first.");
                } else {
                    licenseScreen2.licenseInput.setText(strNormalizeCode);
                    EditText editText = licenseScreen2.licenseInput;
                    // The cursor goes to the end of the pasted code so typing continues after it.
                    editText.setSelection(editText.getText().length());
                }
                break;
            default:
                this.screen.activity.finish();
                break;
        }
    }
}
