package app.callback;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import app.playback2.ActivityCallback;
import app.playback2.LicenseInfo;
import app.playback2.LicenseScreen;
import app.playback2.RefreshTask;
import app.playback2.ResultCallback;

/**
 * The licence and update UI callbacks, chosen by kind. As a ResultCallback: 5 activation from the
 * update flow (first: activity ref, second: status label ref), 6 activation or trial on the licence
 * screen (first: LicenseScreen, second: the start-up to run once activated), 7 the online licence
 * check at launch (same fields as 6), 9 a licence revoked while the app runs (first:
 * LicenseScreen). As an ActivityCallback, kind 8 shows first (a message) as a long toast.
 */
public final class MultiRoleAdapter implements ResultCallback, ActivityCallback {
    public final int kind;
    public final Object first;
    public final Object second;

    public MultiRoleAdapter(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public MultiRoleAdapter(Object first, int kind) {
        this(first, null, kind);
    }

    @Override
    public final void attachActivity(Activity activity) {
        Toast.makeText(activity, (String) this.first, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onResult(String message, boolean success) {
        switch (this.kind) {
            case 5: {
                WeakReference activityRef = (WeakReference) this.first;
                WeakReference labelRef = (WeakReference) this.second;
                Activity activity = (Activity) activityRef.get();
                if (activity != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                // Once activated, the update check that asked for the code goes on.
                if (success) {
                    LicenseInfo.checkForUpdate(activityRef, labelRef);
                } else {
                    LicenseInfo.showStatus(activityRef, labelRef, "CHECK FOR UPDATE");
                }
                return;
            }
            case 6: {
                LicenseScreen screen = (LicenseScreen) this.first;
                screen.requesting = false;
                if (screen.progressBar != null) screen.progressBar.setVisibility(View.GONE);
                if (success) {
                    Toast.makeText(screen.activity, message, Toast.LENGTH_LONG).show();
                    ((Runnable) this.second).run();
                    return;
                }
                // A 429 leaves its Retry-After seconds in pendingChecks: the buttons stay blocked
                // and the status counts down until then.
                int seconds = LicenseInfo.pendingChecks;
                if (seconds > 0) {
                    screen.cooldownUntil = System.currentTimeMillis() + seconds * 1000L;
                    screen.updateCooldown();
                    return;
                }
                screen.statusView.setText(message);
                screen.statusView.setTextColor(Color.rgb(255, 130, 130));
                screen.refresher.run();
                return;
            }
            case 7: {
                LicenseScreen screen = (LicenseScreen) this.first;
                Runnable startup = (Runnable) this.second;
                if (success) {
                    if (!message.isEmpty()) {
                        Toast.makeText(screen.activity, message, Toast.LENGTH_LONG).show();
                    }
                    startup.run();
                } else {
                    screen.show(message, startup);
                }
                return;
            }
            default: {
                // The licence is already cleared. The app has started, so it is recreated, and the
                // new start shows the licence screen.
                LicenseScreen screen = (LicenseScreen) this.first;
                Toast.makeText(screen.activity, message, Toast.LENGTH_LONG).show();
                new RefreshTask(screen.activity, 1).run();
                return;
            }
        }
    }
}
