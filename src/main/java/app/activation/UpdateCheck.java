package app.activation;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.callback.MultiRoleAdapter;
import app.playback2.ActivationDialogAction;
import app.playback2.LicenseException;
import app.playback2.LicenseInfo;
import app.playback2.UpdatePromptAction;

/**
 * Fetches the update manifest from the licence server (GET /v1/update: versionCode, versionName,
 * sha256) and offers a newer build through UpdatePromptAction. A refused device (401/403) loses its
 * stored licence and gets the activation dialog. updateInProgress is cleared however the check
 * ends, so the next tap can check again.
 */
public final class UpdateCheck implements Runnable {
    public final Context context;
    public final WeakReference activityRef;
    public final WeakReference buttonRef;
    public final int kind;

    public UpdateCheck(Context context, WeakReference activityRef, WeakReference buttonRef, int kind) {
        this.context = context;
        this.activityRef = activityRef;
        this.buttonRef = buttonRef;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            JSONObject manifest = LicenseInfo.requestJson(context, "/v1/update", "GET", null, LicenseInfo.getToken(context));
            long versionCode = manifest.optLong("versionCode", 0L);
            String versionName = manifest.optString("versionName", "");
            if (versionCode > LicenseInfo.getVersionCode(context)) {
                LicenseInfo.postIfActive(this.activityRef, new UpdatePromptAction(this.activityRef, this.buttonRef,
                        versionName, LicenseInfo.getVersionName(context), manifest, versionCode));
            } else {
                LicenseInfo.showStatus(this.activityRef, this.buttonRef, "CHECK FOR UPDATE");
                LicenseInfo.postIfActive(this.activityRef, new MultiRoleAdapter("Nova TV is up to date.", 8));
            }
        } catch (LicenseException refused) {
            LicenseInfo.clearLicense(context);
            LicenseInfo.postIfActive(this.activityRef, new ActivationDialogAction(this.buttonRef,
                    LicenseInfo.describeError(refused, "This device is not approved."), 1));
        } catch (Exception error) {
            LicenseInfo.showStatus(this.activityRef, this.buttonRef, "CHECK FOR UPDATE");
            LicenseInfo.postIfActive(this.activityRef, new MultiRoleAdapter(
                    LicenseInfo.describeError(error, "Could not check for an update."), 8));
        } finally {
            LicenseInfo.updateInProgress.set(false);
        }
    }
}
