/*
 * Downloads an app update on a background thread, checks it and hands it to UpdateInstaller. It
 * requests "/v1/apk" with the stored license token and streams the body into nova-update.apk in
 * the cache directory, hashing it with SHA-256. A size cap and disk headroom are enforced before
 * and during the copy. Afterwards it checks the byte count against Content-Length, the hash
 * against expectedSha256 and a minimum size, and optionally the APK's version code. A 401 or 403
 * clears the license and opens the activation dialog. Any thrown exception deletes the file,
 * resets the button label and posts an error message.
 */
package app.playback2;

import android.content.Context;
import android.os.SystemClock;

import app.callback.MultiRoleAdapter;
import app.callback.UpdateInstaller;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public final class UpdateDownloader implements Runnable {
    public final Context context;
    /**
     * Both weak references are passed unchanged to the LicenseInfo helpers that update the button
     * and post work to the activity.
     */
    public final WeakReference activityRef;
    public final WeakReference buttonRef;
    public final String expectedSha256;
    public final long expectedVersionCode;

    public UpdateDownloader(Context context, WeakReference activityRef, WeakReference buttonRef, String expectedSha256, long expectedVersionCode) {
        this.context = context;
        this.activityRef = activityRef;
        this.buttonRef = buttonRef;
        this.expectedSha256 = expectedSha256;
        this.expectedVersionCode = expectedVersionCode;
    }

    @Override
    public final void run() {
        WeakReference activityRef = this.activityRef;
        WeakReference buttonRef = this.buttonRef;

        try {
            Request request = LicenseInfo.buildRequest(context, "/v1/apk", LicenseInfo.getToken(context)).build();
            OkHttpClient client = HttpClients.streamClient;
            // try-with-resources closes the response, and with it the body, on every path,
            // including the exceptions thrown inside.
            try (Response response = client.newCall(request).execute()) {
                int statusCode = response.code();
                String errorMessage = "";
                ResponseBody body = response.body();
                // Authentication rejections are checked first, then 2xx success. Any other status
                // becomes an exception carrying the server's error text.
                if (statusCode != 401 && statusCode != 403) {
                    if (statusCode >= 200 && statusCode < 300) {
                        if (body == null) {
                            throw new Exception("The update file was empty.");
                        }

                        File file = new File(context.getCacheDir(), "nova-update.apk");
                        // Any earlier file is removed before writing. If it cannot be deleted, the
                        // download is aborted.
                        if (file.exists() && !file.delete()) {
                            throw new Exception("Could not replace the previous download.");
                        }

                        // Updates are capped at 300 MiB and need 1 MiB of headroom on disk.
                        long contentLength = body.contentLength();
                        // contentLength is -1 when unknown, and Math.max then leaves only the 1
                        // MiB headroom. Example: a 50 MiB body needs 52428800 + 1048576 bytes
                        // usable.
                        if (contentLength > 314572800L || context.getCacheDir().getUsableSpace() < Math.max(0L, contentLength) + 1048576L) {
                            throw new Exception("There is not enough space or the update file is too large.");
                        }

                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        long total = 0L;
                        try (InputStream input = body.byteStream()) {
                            try (FileOutputStream output = new FileOutputStream(file)) {
                                byte[] buffer = new byte[8192];
                                long lastProgressAt = 0L;

                                while (true) {
                                    int read = input.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }

                                    total += read;
                                    // Checked again on every chunk, because an unknown length
                                    // skips the upfront cap. The running total catches a body
                                    // larger than 314572800 bytes.
                                    if (total > 314572800L || context.getCacheDir().getUsableSpace() < read) {
                                        throw new Exception("There is not enough space or the update file is too large.");
                                    }

                                    output.write(buffer, 0, read);
                                    digest.update(buffer, 0, read);
                                    // elapsedRealtime is monotonic, so wall-clock changes do not
                                    // disturb the throttle.
                                    long now = SystemClock.elapsedRealtime();
                                    // Progress is reported at most every 250 ms, and once more when
                                    // complete.
                                    if (contentLength > 0L && (now - lastProgressAt >= 250L || total == contentLength)) {
                                        // Integer division truncates. Example: 3000000 of 12000000
                                        // bytes shows "DOWNLOADING 25%". Nothing is shown when the
                                        // length is unknown or zero.
                                        LicenseInfo.showStatus(activityRef, buttonRef, "DOWNLOADING " + (int) (100L * total / contentLength) + "%");
                                        lastProgressAt = now;
                                    }
                                }
                            }
                        }

                        // Only checked when the length is known. With -1, any total passes this
                        // step.
                        if (contentLength >= 0L && total != contentLength) {
                            throw new Exception("The update download was incomplete. Please retry.");
                        }

                        String expected = expectedSha256;
                        // After trimming, the expected value must be exactly 64 hex characters in
                        // either case. Otherwise the file already written is rejected.
                        if (expected == null || !expected.trim().matches("(?i)[0-9a-f]{64}")) {
                            throw new Exception("The update manifest has no valid SHA-256 checksum.");
                        }

                        // The hex digest is compared case-insensitively with the trimmed value. A
                        // mismatched file is deleted here, and the catch block deletes it again if
                        // it still exists.
                        if (!LicenseInfo.toHex(digest.digest()).equalsIgnoreCase(expected.trim())) {
                            if (file.exists()) {
                                file.delete();
                            }

                            throw new Exception("The update failed its integrity check. Please retry.");
                        }

                        // Checked only after the hash matched, as a last floor on size.
                        if (file.length() < 10000L) {
                            throw new Exception("The download was too small to be an app update.");
                        }

                        long expectedVersionCode = this.expectedVersionCode;
                        // A zero or negative expected version code skips the APK verification.
                        if (expectedVersionCode > 0L) {
                            LicenseInfo.verifyDownloadedApk(context, file, expectedVersionCode);
                        }

                        // The label is reset before the installer is posted through the weak
                        // activity reference.
                        LicenseInfo.showStatus(activityRef, buttonRef, "CHECK FOR UPDATE");
                        LicenseInfo.postIfActive(activityRef, new UpdateInstaller(28));
                    } else {
                        if (body != null) {
                            // Reads the whole error body so getErrorMessage can choose between it
                            // and the status-code fallback.
                            errorMessage = body.string();
                        }

                        throw new Exception(LicenseInfo.getErrorMessage(errorMessage, "The update file returned HTTP " + statusCode + "."));
                    }
                } else {
                    // This branch throws nothing, so the catch block's label reset and error
                    // message do not run for a rejection.
                    LicenseInfo.clearLicense(context);
                    // With no body, the still-empty errorMessage is passed along with the fallback
                    // text.
                    String message = LicenseInfo.getErrorMessage(body != null ? body.string() : errorMessage, "This device is not approved.");
                    LicenseInfo.postIfActive(activityRef, new ActivationDialogAction(buttonRef, message, 1));
                }
            }
        } catch (Exception error) {
            // Runs on any failure, including a non-2xx status or a failed check, so a partial or
            // rejected file is not left in the cache.
            File staleFile = new File(context.getCacheDir(), "nova-update.apk");
            if (staleFile.exists()) {
                staleFile.delete();
            }

            LicenseInfo.showStatus(activityRef, buttonRef, "CHECK FOR UPDATE");
            String updateMessage = LicenseInfo.describeError(error, "Could not download the update.");
            // describeError turns the exception into text, with a fallback, which is posted as
            // MultiRoleAdapter(…, 8).
            LicenseInfo.postIfActive(activityRef, new MultiRoleAdapter(updateMessage, 8));
        }
    }
}
