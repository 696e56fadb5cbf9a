/*
 * Tests the app-update flow of LicenseInfo.checkForUpdate, UpdateInstallClickListener and
 * UpdateDownloader against ScriptedLicenseApi, which answers per path and records each request as
 * a string. A check shows "CHECKING…", fetches /v1/update, then toasts "up to date" or opens an
 * "Update <name>" prompt. Its Download button saves /v1/apk as nova-update.apk in the cache
 * directory and checks SHA-256, size and package. A passing file goes to the installer through the
 * FileProvider; each failure deletes the file, toasts why and restores "CHECK FOR UPDATE". A 401
 * or 403 clears the stored token and opens an activation dialog.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.player.ScriptedLicenseApi.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;
import tv.nova.player.MainActivity;
import tv.nova.player.ScriptedLicenseApi;

/** The app update: manifest check, prompt, download checks (SHA-256, size, package), installer hand-off. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private ScriptedLicenseApi api;
    private MainActivity activity;
    private TextView label;
    /**
     * The activity and label fields hold strong references, so these weak references stay set for
     * the whole test.
     */
    private WeakReference activityRef;
    private WeakReference labelRef;
    private File apk;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        api = new ScriptedLicenseApi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        label = new TextView(activity);
        activityRef = new WeakReference<>(activity);
        labelRef = new WeakReference<>(label);
        // The file the downloader writes; tests assert it is gone after every refused download.
        apk = new File(activity.getCacheDir(), "nova-update.apk");
    }

    @After
    public void stop() {
        api.close();
    }

    /**
     * Every byte is 7: only the length and the hash matter to the checks.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 7);
        return data;
    }

    private static String sha256(byte[] data) throws Exception {
        // Hex form of the digest; the installer test passes it in upper case, showing the
        // comparison ignores case.
        return LicenseInfo.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Runs the downloader on the test thread, then drains the main looper so its toasts, dialogs
     * and intents appear before the asserts.
     */
    private void download(String sha256, long versionCode) {
        new UpdateDownloader(activity.getApplicationContext(), activityRef, labelRef, sha256, versionCode).run();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Blocks until the newest dialog carries the given title, since the prompts arrive from
     * background work.
     */
    private static AlertDialog awaitDialog(String title) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Check -> "Update 1.1" prompt -> Download -> SHA-256 and size pass, the package check refuses a non-APK. */
    @Test
    public void newerVersionIsOfferedDownloadedAndVerified() throws Exception {
        byte[] file = bytes(20000);
        // versionCode 2 is newer than the running 1.0, so the prompt is offered.
        api.answer("/v1/update", 200, "{\"versionCode\":2,\"versionName\":\"1.1\",\"sha256\":\"" + sha256(file) + "\"}");
        api.answer("/v1/apk", 200, file);
        // With install permission granted, the positive button downloads instead of opening
        // settings.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        LicenseInfo.checkForUpdate(activityRef, labelRef);
        ShadowLooper.idleMainLooper();
        assertEquals("CHECKING…", label.getText().toString());

        AlertDialog prompt = awaitDialog("Update 1.1");
        assertEquals("Nova TV 1.0 can be replaced with 1.1.", String.valueOf(shadowOf(prompt).getMessage()));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 20000 bytes of sevens pass the hash and size checks but are no APK, so the package check
        // refuses them.
        await(() -> "The downloaded update has an unexpected package or version.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("GET /v1/apk|null|", api.requests.get(1));
        assertFalse(apk.exists());
        assertEquals("CHECK FOR UPDATE", label.getText().toString());
        // The busy flag is cleared after a failed download, so a later check is not blocked.
        assertFalse(LicenseInfo.updateInProgress.get());
    }

    /** Not newer: "up to date"; the busy flag is reset, so a second check reaches the server again. */
    @Test
    public void sameVersionIsUpToDateAndCheckRepeats() throws Exception {
        api.answer("/v1/update", 200, "{\"versionCode\":1,\"versionName\":\"1.0\"}");
        // Running the check twice and counting one more request each time shows the first check
        // released the busy flag.
        for (int i = 1; i <= 2; i++) {
            ShadowToast.reset();
            LicenseInfo.checkForUpdate(activityRef, labelRef);
            await(() -> "Nova TV is up to date.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(i, api.requests.size());
        }
        assertEquals("CHECK FOR UPDATE", label.getText().toString());
    }

    /** Each refused download leaves no file and says why. */
    @Test
    public void badDownloadsAreRefused() throws Exception {
        byte[] file = bytes(20000);
        // Each row: status, body, manifest hash, expected toast.
        Object[][] cases = {
                {200, file, sha256(bytes(20001)), "The update failed its integrity check. Please retry."},
                {200, file, "abc", "The update manifest has no valid SHA-256 checksum."},
                {200, bytes(9999), sha256(bytes(9999)), "The download was too small to be an app update."},
                {500, "oops".getBytes(), sha256(file), "The update file returned HTTP 500."},
                {404, "{\"error\":\"No update for this device.\"}".getBytes(), sha256(file), "No update for this device."},
        };
        for (Object[] c : cases) {
            api.answer("/v1/apk", (Integer) c[0], (byte[]) c[1]);
            download((String) c[2], 2);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(apk.exists());
            assertEquals("CHECK FOR UPDATE", label.getText().toString());
        }
    }

    /** A verified download (no version to compare) goes to the system installer through the FileProvider. */
    @Test
    public void verifiedDownloadIsHandedToInstaller() throws Exception {
        byte[] file = bytes(20000);
        api.answer("/v1/apk", 200, file);
        // Version code 0 skips the package comparison, so this file of sevens passes and goes to
        // the installer.
        download(sha256(file).toUpperCase(), 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://tv.nova.player.fileprovider/update/nova-update.apk", install.getData().toString());
        // The installer needs read permission on the content URI to open the cached file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(20000L, apk.length());
    }

    /** Without the install permission, Download only sends the user to the permission screen. */
    @Test
    public void downloadAsksForInstallPermissionFirst() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // An empty manifest and a null dialog suffice, because the permission check comes before
        // anything is read from them.
        new UpdateInstallClickListener(activityRef, labelRef, new JSONObject(), 2).onClick(null, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Allow Nova TV to install updates, then check again.", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:tv.nova.player", settings.getData().toString());
        // No request shows the download never started.
        assertTrue(api.requests.isEmpty());
    }

    /** A 403 on the update check clears the licence and opens activation; a refused code there is shown; a 401 on the download does the same. */
    @Test
    public void refusedDeviceIsAskedToActivate() throws Exception {
        // A stored token, so the test can check that the 403 below clears it.
        activity.getSharedPreferences("nova_update", 0).edit().putString("token", "t-1").commit();
        api.answer("/v1/update", 403, "{\"error\":\"Not approved here.\"}");
        api.answer("/v1/activate", 403, "{\"error\":\"Code unknown.\"}");
        LicenseInfo.checkForUpdate(activityRef, labelRef);
        AlertDialog dialog = awaitDialog("Activate Nova TV");
        assertEquals("Not approved here.", String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals("", LicenseInfo.getToken(activity));

        // The code typed into the activation dialog's text field, found by searching its views.
        editText(dialog.getWindow().getDecorView()).setText("abcd-efgh-jklm");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Code unknown.".equals(ShadowToast.getTextOfLatestToast()));
        // Request 0 was the update check; request 1 must be the activation POST.
        assertTrue(api.requests.get(1), api.requests.get(1).startsWith("POST /v1/activate|null|"));
        assertEquals("CHECK FOR UPDATE", label.getText().toString());

        api.answer("/v1/apk", 401, "denied");
        // The 401 arrives before any hash check, so the tiny hash never matters.
        download(sha256(bytes(1)), 2);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog instance proves the 401 opened activation again instead of reusing the
        // first one.
        assertNotSame(dialog, again);
        assertEquals("This device is not approved.", String.valueOf(shadowOf(again).getMessage()));
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
