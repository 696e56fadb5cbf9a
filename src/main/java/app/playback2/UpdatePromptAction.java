/*
 * Runs on an activity to offer an available update. It first restores the update button's label,
 * then shows a dialog whose title and message are built from versionName and currentName. "Not
 * now" uses DismissClickListener(1). "Download" passes both weak references, the manifest and
 * versionCode to UpdateInstallClickListener.
 */
package app.playback2;

import android.app.Activity;
import android.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Asks before downloading. Only Download continues, passing on the manifest and the expected version code.
 */
public final class UpdatePromptAction implements ActivityCallback {
    public final WeakReference activityRef;
    public final WeakReference buttonRef;
    /**
     * The version being offered; it appears in both the title and the message.
     */
    public final String versionName;
    /**
     * The installed version's name, used only in the dialog message.
     */
    public final String currentName;
    public final JSONObject manifest;
    public final long versionCode;

    public UpdatePromptAction(WeakReference activityRef, WeakReference buttonRef, String versionName, String currentName, JSONObject manifest, long versionCode) {
        this.activityRef = activityRef;
        this.buttonRef = buttonRef;
        this.versionName = versionName;
        this.currentName = currentName;
        this.manifest = manifest;
        this.versionCode = versionCode;
    }

    @Override
    public void attachActivity(Activity activity) {
        // The label is reset before the dialog appears, so choosing "Not now" leaves the button
        // showing its normal text.
        LicenseInfo.showStatus(this.activityRef, this.buttonRef, "CHECK FOR UPDATE");
        (new AlertDialog.Builder(activity)).setTitle("Update " + this.versionName).setMessage("Nova TV " + this.currentName + " can be replaced with " + this.versionName + ".").setNegativeButton("Not now", new DismissClickListener(1)).setPositiveButton("Download", new UpdateInstallClickListener(this.activityRef, this.buttonRef, this.manifest, this.versionCode)).show();
    }
}
