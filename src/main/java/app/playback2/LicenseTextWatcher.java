package app.playback2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a licence code field in the form XXXX-XXXX-XXXX: letters and digits only, upper case, at
 * most 12 of them. The field is rewritten only when its text differs, and the guard stops the
 * rewrite from formatting itself again.
 */
public final class LicenseTextWatcher implements TextWatcher {
    public final EditText input;
    public boolean formatting;

    public LicenseTextWatcher(EditText input) {
        this.input = input;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (this.formatting) return;
        String code = IptvUtils.normalizeCode(s);
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % 4 == 0) formatted.append('-');
            formatted.append(code.charAt(i));
        }
        String text = formatted.toString();
        if (!text.equals(s.toString())) {
            this.formatting = true;
            this.input.setText(text);
            this.input.setSelection(text.length());
            this.formatting = false;
        }
    }
}
