/*
 * Keeps a device's license state and runs an app-update check against a remote license service.
 * All state lives in one SharedPreferences file: a device id, an encrypted token and license code,
 * the expiry timestamp, the server time at the last verification and the elapsed-realtime stamp of
 * that verification. The save, metadata and clear methods write these keys, and the has and
 * describe methods read them back. requestJson builds each call with buildRequest, turns 429,
 * 401/403 and other non-2xx statuses into exceptions, and adds the server's Date header to the
 * result. Update checks are gated by updateInProgress, and UI work is posted through weak activity
 * references that are skipped once the activity is gone.
 */
package app.playback2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.activation.UpdateCheck;
import app.core.PlayerTaskRunnable;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Abstract holder whose members are all static: helpers, two executors and shared flags.
 */
public abstract class LicenseInfo {
    /**
     * getPreferences and the direct getSharedPreferences calls with mode 0 (private) all open this
     * same file, so every key below shares one store.
     */
    private static final String PREFS = "nova_update";

    /**
     * A single thread, so queued network jobs run one at a time in submission order.
     */
    public static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    /**
     * checkForUpdate claims this with compareAndSet so only one check starts at a time;
     * checkForUpdate itself resets it only when the activity is already gone.
     */
    public static final AtomicBoolean updateInProgress = new AtomicBoolean(false);

    /**
     * The operation runs on the UI thread only when the activity is still referenced and not
     * finishing; otherwise it is dropped without notice.
     */
    public static void postIfActive(WeakReference activityRef, ActivityCallback operation) {
        Activity activity = (Activity) activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new PlayerTaskRunnable(activityRef, operation, 7));
        }
    }

    /**
     * Goes through postIfActive, so the text is dropped when the activity is gone or finishing.
     */
    public static void showStatus(WeakReference activityRef, WeakReference buttonRef, String text) {
        postIfActive(activityRef, new ActivationDialogAction(buttonRef, text, 0));
    }

    /**
     * Unlike postIfActive, this checks only that the activity is still referenced, so it still
     * posts while the activity is finishing.
     */
    public static void postToActivity(WeakReference activityRef, ResultCallback action, boolean result, String message) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new ResultDispatcher(activityRef, action, result, message));
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, 0);
    }

    /**
     * A cached id is reused only if it is 8 to 128 letters, digits, dots, underscores, colons or
     * hyphens; an empty or malformed value is replaced and stored again.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String stored = preferences.getString("device_id", "");
        if (stored != null && stored.matches("[A-Za-z0-9._:-]{8,128}")) {
            return stored;
        }
        // ANDROID_ID can be null, which becomes an empty string and then fails the 8 to 32
        // hex-digit check, so a random UUID is used.
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String cleanAndroidId = androidId == null ? "" : androidId.trim();
        // Fall back to a random id for a malformed or rejected ANDROID_ID.
        String deviceId = !cleanAndroidId.matches("[A-Fa-f0-9]{8,32}") || "9774d56d682e549c".equals(cleanAndroidId) ? UUID.randomUUID().toString() : cleanAndroidId;
        // commit writes synchronously, so later calls read back the same id instead of generating
        // a new one.
        preferences.edit().putString("device_id", deviceId).commit();
        return deviceId;
    }

    /**
     * The token is stored encrypted; a failed decrypt yields null and becomes an empty string,
     * which hasActiveLicense, describeExpiry and describeLicenseStatus treat as having no license.
     */
    public static String getToken(Context context) {
        String encrypted = getPreferences(context).getString("token", "");
        String token = IptvUtils.decryptValue(encrypted);
        return token == null ? "" : token.trim();
    }

    /**
     * The path is appended to the base URL by plain concatenation with no separator added. The
     * device id is computed on every call and may write preferences on the first one. The
     * Authorization header is sent only for a non-empty token.
     */
    public static Request.Builder buildRequest(Context context, String path, String token) {
        Request.Builder request = new Request.Builder();
        request.url(System.getProperty("nova.license.api", "https://license-api.example").concat(path));
        request.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");
        request.header("Accept", "application/json");
        request.header("X-Device-Id", getDeviceId(context));
        request.header("X-Nova-App", context.getPackageName());
        if (token != null && !token.isEmpty()) {
            request.header("Authorization", "Bearer ".concat(token));
        }
        return request;
    }

    /**
     * Returns the trimmed "error" field of a JSON body. A body that is not JSON, lacks the field
     * or holds only spaces (for example {"error":"  "}) yields the fallback.
     */
    public static String getErrorMessage(String body, String fallback) {
        try {
            String message = new JSONObject(body).optString("error", "").trim();
            if (!message.isEmpty()) return message;
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Four gates in order: a token exists, the expiry has not passed by the server-time estimate,
     * the expiry is empty or parseable, and the last verification is under 24 hours old. A stored
     * literal "null" is not empty and fails to parse, so it makes this return false.
     */
    public static boolean hasActiveLicense(Activity activity) {
        if (getToken(activity).isEmpty()) return false;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        String expires = prefs.getString("license_expires_at", "");
        if (isLicenseExpired(activity, expires)) return false;
        if (!expires.isEmpty()) {
            try {
                parseTimestamp(expires);
            } catch (Exception invalidFormat) {
                return false;
            }
        }
        // The license counts as active only within 24 hours of the last verification.
        long now = SystemClock.elapsedRealtime();
        long verifiedAt = activity.getSharedPreferences(PREFS, 0).getLong("license_verified_elapsed", 0L);
        return verifiedAt > 0L && now >= verifiedAt && now - verifiedAt < 24L * 60L * 60L * 1000L;
    }

    /**
     * Returns false (not expired) for a blank, "null" or unparseable value, when no verification
     * is stored, or after a reboot. Otherwise it compares against a server-time estimate on the
     * monotonic clock, so changing the device's wall clock has no effect.
     */
    public static boolean isLicenseExpired(Context context, String expiresAt) {
        if (expiresAt == null || expiresAt.trim().isEmpty() || "null".equalsIgnoreCase(expiresAt.trim())) return false;
        try {
            Date expiry = parseTimestamp(expiresAt);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
            long serverTime = prefs.getLong("license_server_time", 0L);
            long verifiedAt = prefs.getLong("license_verified_elapsed", 0L);
            long now = SystemClock.elapsedRealtime();
            if (serverTime <= 0L || verifiedAt <= 0L || now < verifiedAt) return false;
            // Estimate the current server time from the last verified server time and the elapsed time since.
            long currentServerTime = serverTime + (now - verifiedAt);
            return expiry.getTime() <= currentServerTime;
        } catch (Exception invalidExpiry) {
            return false;
        }
    }

    /**
     * A missing key, JSON null, a blank value or the text "null" all become ""; other values,
     * numbers included, are returned as their trimmed toString.
     */
    public static String parseExpiresAt(JSONObject data) {
        Object value = data.opt("expiresAt");
        if (value == null || value == JSONObject.NULL) return "";
        String parsed = value.toString().trim();
        return parsed.isEmpty() || "null".equalsIgnoreCase(parsed) ? "" : parsed;
    }

    /**
     * Tries four ISO-8601 forms in order, in strict mode, with UTC as the default zone. A value
     * with seconds but no milliseconds that ends in Z fails the first pattern and matches the
     * second; XXX accepts offsets such as +02:00.
     */
    public static Date parseTimestamp(String value) throws ParseException {
        String trimmed = value.trim();
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
        };
        for (String pattern : patterns) {
            // SimpleDateFormat is not thread-safe, so a fresh instance per attempt keeps
            // concurrent callers from sharing one.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(trimmed, position);
            // The whole string must be consumed, so trailing text after a valid prefix rejects
            // that pattern; if none matches, a ParseException is thrown.
            if (parsed != null && position.getIndex() == trimmed.length()) return parsed;
        }
        throw new ParseException("Unsupported license expiry timestamp", 0);
    }

    /**
     * The token and code are encrypted before any write, and a null result aborts with nothing
     * stored; a null code is stored as an encrypted empty string. The five keys go in one commit,
     * and the method throws if that commit fails.
     */
    public static void saveLicense(Context context, String token, String expiresAt, String code, long serverTime) {
        String protectedToken = IptvUtils.encryptValue(token);
        String protectedCode = IptvUtils.encryptValue(code == null ? "" : code);
        if (protectedToken == null || protectedCode == null) {
            throw new IllegalStateException("Could not securely save the license.");
        }
        boolean saved = getPreferences(context)
                .edit()
                .putString("token", protectedToken)
                .putString("license_expires_at", expiresAt)
                .putString("license_code", protectedCode)
                .putLong("license_server_time", serverTime)
                .putLong("license_verified_elapsed", SystemClock.elapsedRealtime())
                .commit();
        if (!saved) throw new IllegalStateException("Could not save the license.");
    }

    /**
     * Refreshes all license keys except the token. If encryption fails it returns without writing.
     * apply writes to disk in the background, but readers in this process see the new values at
     * once.
     */
    public static void saveLicenseMetadata(Context context, String expiresAt, String code, long serverTime) {
        String protectedCode = IptvUtils.encryptValue(code == null ? "" : code);
        if (protectedCode == null) return;
        getPreferences(context)
                .edit()
                .putString("license_expires_at", expiresAt)
                .putString("license_code", protectedCode)
                .putLong("license_server_time", serverTime)
                .putLong("license_verified_elapsed", SystemClock.elapsedRealtime())
                .apply();
    }

    /**
     * Removes the five license keys but keeps device_id, so the device keeps the same identity
     * after the license is cleared.
     */
    public static void clearLicense(Context context) {
        getPreferences(context).edit()
                .remove("token")
                .remove("license_code")
                .remove("license_expires_at")
                .remove("license_server_time")
                .remove("license_verified_elapsed")
                .apply();
    }

    /**
     * Shows the decrypted code, or a placeholder when decryption fails or the code is blank.
     */
    public static String describeLicenseCode(Activity activity) {
        SharedPreferences prefs = getPreferences(activity);
        String code = IptvUtils.decryptValue(prefs.getString("license_code", ""));
        if (code == null || code.trim().isEmpty()) return "License code unavailable";
        return "Code  " + code.trim();
    }

    /**
     * A blank or "null" expiry counts as a lifetime license. The date is formatted in the device's
     * default locale and time zone, since the output format sets no zone.
     */
    public static String describeExpiry(Activity activity) {
        if (getToken(activity).isEmpty()) return "No active license";
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        String rawExpiresAt = prefs.getString("license_expires_at", "");
        if (rawExpiresAt == null || rawExpiresAt.trim().isEmpty() || "null".equalsIgnoreCase(rawExpiresAt.trim())) {
            return "No expiry (lifetime license)";
        }
        try {
            Date expiresAt = parseTimestamp(rawExpiresAt);
            return "Expires " + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(expiresAt);
        } catch (Exception ignored) {
            return "Expiry date unavailable";
        }
    }

    /**
     * Any code not starting with "TRIAL-" (checked after trim, case-insensitive) is labelled PRO,
     * including a code that fails to decrypt. Remaining time is measured against the device wall
     * clock, not the server-time estimate.
     */
    public static String describeLicenseStatus(Activity activity) {
        if (getToken(activity).isEmpty()) return "";
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        String code = IptvUtils.decryptValue(prefs.getString("license_code", ""));
        String tier = code != null && code.trim().toUpperCase(Locale.ROOT).startsWith("TRIAL-") ? "TRIAL" : "PRO";
        String rawExpiresAt = prefs.getString("license_expires_at", "");
        if (rawExpiresAt == null || rawExpiresAt.trim().isEmpty() || "null".equalsIgnoreCase(rawExpiresAt.trim())) {
            return tier;
        }
        try {
            long remainingMs = parseTimestamp(rawExpiresAt).getTime() - System.currentTimeMillis();
            if (remainingMs <= 0L) return tier + " · ended";
            // Integer division, so under 48 hours shows hours with at least 1 (30 minutes gives 0,
            // shown as "1h"), and from 48 hours whole days (100 hours gives "4d").
            long remainingHours = remainingMs / (60L * 60L * 1000L);
            String remaining = remainingHours < 48L
                    ? Math.max(1L, remainingHours) + "h"
                    : (remainingHours / 24L) + "d";
            return tier + " · " + remaining;
        } catch (Exception ignored) {
            return tier;
        }
    }

    /**
     * A second caller while a check runs only resets the button label. Otherwise the job gets the
     * application context and the weak references, not the activity itself, and is queued on
     * networkExecutor.
     */
    public static void checkForUpdate(WeakReference activityRef, WeakReference buttonRef) {
        if (!updateInProgress.compareAndSet(false, true)) {
            showStatus(activityRef, buttonRef, "CHECK FOR UPDATE");
            return;
        }
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            updateInProgress.set(false);
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        showStatus(activityRef, buttonRef, "CHECKING…");
        networkExecutor.execute(
                new UpdateCheck(applicationContext, activityRef, buttonRef, 1)
        );
    }

    /**
     * call.execute blocks, so this belongs on a background thread such as networkExecutor. A 429
     * throws HttpStatusException with a wait in seconds, 401 or 403 throws LicenseException, and
     * any other non-2xx status throws a plain Exception carrying the server's error text when
     * present.
     */
    public static JSONObject requestJson(Context context, String path, String method, String body, String token) throws Exception {
        MediaType jsonType = null;
        try {
            jsonType = MediaType.parse("application/json; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
        }
        RequestBody requestBody = null;
        // A null body sends no request body, as a GET needs; otherwise the text is encoded in the
        // media type's charset, here UTF-8.
        if (body != null) {
            Charset charset = StandardCharsets.UTF_8;
            MediaType effectiveType = jsonType;
            if (effectiveType != null) {
                Charset bodyCharset = effectiveType.charset(null);
                if (bodyCharset == null) {
                    MediaType withCharset = null;
                    try {
                        withCharset = MediaType.parse(effectiveType + "; charset=utf-8");
                    } catch (IllegalArgumentException ignored) {
                    }
                    effectiveType = withCharset;
                } else {
                    charset = bodyCharset;
                }
            }
            byte[] bytes = body.getBytes(charset);
            int length = bytes.length;
            requestBody = RequestBody.create(bytes, effectiveType, 0, length);
        }
        Request.Builder builder = buildRequest(context, path, token);
        builder.method(method, requestBody);
        Request request = builder.build();
        OkHttpClient client = HttpClients.probeClient;
        Call call = client.newCall(request);
        // try-with-resources closes the response. The body is read in full before the status
        // checks so error responses can supply their JSON message.
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            String responseText;
            if (responseBody == null) {
                responseText = "";
            } else {
                responseText = responseBody.string();
            }
            if (response.code() == 429) {
                String message = getErrorMessage(responseText, "Too many attempts. Try again in a minute.");
                String retryAfter = response.header("Retry-After");
                int seconds = 60;
                try {
                    // The wait is clamped to between 5 and 600 seconds: "2" becomes 5 and "1200"
                    // becomes 600. A missing or non-numeric header, such as the HTTP-date form,
                    // keeps 60.
                    seconds = Math.max(5,Math.min(600, Integer.parseInt(retryAfter != null ? retryAfter.trim() : "")));
                } catch (NumberFormatException ignored) {
                }
                throw new HttpStatusException(seconds, message);
            }
            if (response.code() == 401 || response.code() == 403) {
                String message = getErrorMessage(responseText, "This device is not approved.");
                throw new LicenseException(message);
            }
            if (response.code() < 200 || response.code() >= 300) {
                String message = getErrorMessage(responseText, "The update service returned HTTP " + response.code() + ".");
                throw new Exception(message);
            }
            // An empty 2xx body gives an empty object; a non-JSON one throws JSONException to the
            // caller.
            JSONObject result = responseText.isEmpty() ? new JSONObject() : new JSONObject(responseText);
            // A Date header that fails this strict parse throws ParseException out of the method,
            // even on a 2xx response. On success, _server_time holds epoch milliseconds.
            String serverDate = response.header("Date");
            if (serverDate != null) {
                SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                httpDate.setLenient(false);
                Date parsed = httpDate.parse(serverDate);
                if (parsed != null) result.put("_server_time", parsed.getTime());
            }
            return result;
        }
    }

    /**
     * Timeouts get a fixed message; otherwise the exception's message is used, or the fallback
     * when that message is null or empty.
     */
    public static String describeError(Exception e, String fallback) {
        if (e instanceof SocketTimeoutException) {
            return "The update server timed out. Check your internet connection and retry.";
        }
        String msg = e.getMessage();
        return msg == null || msg.isEmpty() ? fallback : msg;
    }

    /**
     * API 28 and later returns the full long version code; older releases return the int
     * versionCode. A missing package throws NameNotFoundException.
     */
    public static long getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Any lookup failure returns "1.0"; a null versionName from a successful lookup is returned as
     * is.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "1.0";
        }
    }

    /**
     * Throws unless the archive parses, has this app's package name, and has a version code that
     * equals the expected one and is strictly above the installed one. Example: installed 14,
     * expected 15, archive 15 passes; archive 14 fails. Both APKs must then have the same set of
     * signing certificates.
     */
    public static void verifyDownloadedApk(Context context, File apk, long expectedVersionCode) throws Exception {
        PackageManager pm = context.getPackageManager();
        int sdk = android.os.Build.VERSION.SDK_INT;
        int flags =
                (sdk >= 28)
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), flags);
        long archiveVersionCode = (sdk >= 28) ? (archiveInfo == null ? 0 : archiveInfo.getLongVersionCode()) : (archiveInfo == null ? 0 : archiveInfo.versionCode);
        long installedVersionCode = (sdk >= 28) ? (installedInfo.getLongVersionCode()) : (installedInfo.versionCode);
        if (archiveInfo == null ||
                !context.getPackageName().equals(archiveInfo.packageName) ||
                archiveVersionCode != expectedVersionCode ||
                archiveVersionCode <= installedVersionCode) {
            throw new Exception("The downloaded update has an unexpected package or version.");
        }
        Signature[] installedSignatures;
        Signature[] archiveSignatures;
        // On API 28 and later, the current signers come from SigningInfo; earlier releases use the
        // signatures array.
        if (sdk >= 28)  {
            SigningInfo installedSigningInfo = installedInfo.signingInfo;
            installedSignatures = (installedSigningInfo == null) ? null : installedInfo.signingInfo.getApkContentsSigners();
            archiveSignatures = (archiveInfo.signingInfo == null) ? null : archiveInfo.signingInfo.getApkContentsSigners();
        } else {
            installedSignatures = installedInfo.signatures;
            archiveSignatures = archiveInfo.signatures;
        }
        if (installedSignatures == null ||
                archiveSignatures == null ||
                installedSignatures.length == 0 ||
                archiveSignatures.length == 0 ||
                !Arrays.equals(certificateHashes(installedSignatures), certificateHashes(archiveSignatures))) {
            throw new Exception("The downloaded update was signed by a different certificate.");
        }
    }

    /**
     * Sorting makes the comparison ignore certificate order. One digest serves every signature
     * because digest() resets it after each call.
     */
    public static String[] certificateHashes(Signature[] signatures) throws NoSuchAlgorithmException {
        String[] hashes = new String[signatures.length];
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < signatures.length; i++) {
            hashes[i] = toHex(sha256.digest(signatures[i].toByteArray()));
        }
        Arrays.sort(hashes);
        return hashes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The & 0xff masks the sign extension, so byte -1 becomes "ff" and not "ffffffff";
            // every byte gives two lowercase hex digits, 64 for a SHA-256 hash.
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    public static volatile int pendingChecks;

    /**
     * A second single-thread executor, apart from networkExecutor: jobs on each run in order, but
     * the two queues can run at the same time.
     */
    public static final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
}
