/*
 * Handles the confirm button of an update dialog by either sending the user to allow installs from
 * this app or starting the update download. The activity and button are held weakly, so a closed
 * screen is skipped. The download runs on the license executor with the application context, the
 * expected SHA-256 and the version code.
 */
package app.playback2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.callback.MultiRoleAdapter;

public final class UpdateInstallClickListener implements DialogInterface.OnClickListener {
    public final WeakReference activityRef;
    public final WeakReference buttonRef;
    public final JSONObject updateInfo;
    public final long expectedVersionCode;

    public UpdateInstallClickListener(WeakReference activityRef,
                                      WeakReference buttonRef,
                                      JSONObject updateInfo, long versionCode) {
        this.activityRef = activityRef;
        this.buttonRef = buttonRef;
        this.updateInfo = updateInfo;
        this.expectedVersionCode = versionCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity a = (Activity) activityRef.get();
        // The activity may be gone by the time the dialog is clicked, and nothing happens then.
        if (a == null) return;
        // The per-app install permission exists from Android 8.0; on older versions the download
        // starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            // Installs from unknown sources are not allowed yet: tell the user,
            // then open the settings screen.
            LicenseInfo.postIfActive(new WeakReference<>(a),
                    new MultiRoleAdapter("Allow Nova TV to install updates, then check again.", 8));
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(intent);
        } else {
            // A missing sha256 becomes "" and is handed to the downloader as is.
            String sha256 = updateInfo.optString("sha256", "");
            Context activity = (Activity) activityRef.get();
            if (activity != null) {
                // The background job gets the application context, and reaches the activity and
                // button only through the weak references.
                Context appContext = activity.getApplicationContext();
                // The button shows the downloading status before the work is queued.
                LicenseInfo.showStatus(activityRef, buttonRef, "DOWNLOADING…");
                LicenseInfo.networkExecutor.execute(
                        new UpdateDownloader(appContext, activityRef, buttonRef, sha256, expectedVersionCode));
            }
        }
    }
}
