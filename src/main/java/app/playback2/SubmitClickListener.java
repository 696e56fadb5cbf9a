/*
 * Handles the license screen's two activation buttons. Action 0 submits the typed code, and any
 * other action requests activation without a code. Either one sends a request only when none is in
 * flight and the current time has reached cooldownUntil. Otherwise the click is silently ignored.
 */
package app.playback2;

import android.view.View;

public final class SubmitClickListener implements View.OnClickListener {
    public final int action;
    public final LicenseScreen screen;
    public final Runnable onActivated;

    public SubmitClickListener(LicenseScreen licenseScreen, Runnable runnable, int i) {
        this.action = i;
        this.screen = licenseScreen;
        this.onActivated = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LicenseScreen licenseScreen = this.screen;
                String strTrim = licenseScreen.licenseInput.getText().toString().trim();
                // Trimmed input that fails isCompleteCode gets an inline error and no request,
                // even during a cooldown.
                if (!IptvUtils.isCompleteCode(strTrim)) {
                    licenseScreen.licenseInput.setError("Enter the full 12-character code");
                } else if (!licenseScreen.requesting && System.currentTimeMillis() >= licenseScreen.cooldownUntil) {
                    licenseScreen.requestActivation(strTrim, false, this.onActivated);
                }
                break;
            default:
                LicenseScreen licenseScreen2 = this.screen;
                if (!licenseScreen2.requesting && System.currentTimeMillis() >= licenseScreen2.cooldownUntil) {
                    // A null code with true as the second argument asks requestActivation for the
                    // code-less path.
                    licenseScreen2.requestActivation(null, true, this.onActivated);
                }
                break;
        }
    }
}
