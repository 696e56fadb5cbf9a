/*
 * Checks how LicenseInfo turns the licence server's HTTP answers into JSON or exceptions, and how
 * stored licence data in the "nova_update" preferences is judged, described and cleared. Each test
 * scripts replies on a ScriptedLicenseApi, drives LicenseInfo, BackgroundTask, ActionTask or
 * ActivationClickListener against a Robolectric-built MainActivity, and then inspects the returned
 * values, recorded requests, shown toasts or stored preferences. Preferences persist across steps
 * within a test, so several loops rewrite the keys they need on every round.
 */
package app.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tv.nova.player.ScriptedLicenseApi.await;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.callback.MultiRoleAdapter;
import app.core.ActionTask;
import standin.AndroidKeyStoreStandIn;
import tv.nova.player.MainActivity;
import tv.nova.player.ScriptedLicenseApi;

/** How LicenseInfo reads the licence server's answers, and the rules on stored licence data. */
@RunWith(RobolectricTestRunner.class)
public class LicenseAnswersTest {
    /**
     * Scripted server: answer() sets the reply for a path, and requests records each call as
     * "METHOD path|authorization|body", as the assertions on the recorded requests show.
     */
    private ScriptedLicenseApi api;
    private MainActivity activity;
    /**
     * Copy-on-write, so await's polling reads do not clash with adds from whatever thread delivers
     * the callback.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Entries read like "false The license service did not approve this device.": the success flag
     * comes first, then the message.
     */
    private final ResultCallback collect = (message, success) -> results.add(success + " " + message);

    @Before
    public void start() throws Exception {
        // Both are set up before the activity is built, since setup() runs the activity's
        // start-up.
        AndroidKeyStoreStandIn.install();
        api = new ScriptedLicenseApi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        api.close();
    }

    private SharedPreferences prefs() {
        // Mode 0 is private; the tests read and write the licence keys token, license_code,
        // license_expires_at, license_verified_elapsed and license_server_time here.
        return activity.getSharedPreferences("nova_update", 0);
    }

    /**
     * Sends a GET with no body and no token, and returns whatever requestJson throws; a call that
     * does not throw fails the test and names the status.
     */
    private Exception failure(String path, int status, String body, String... headers) {
        api.answer(path, status, body, headers);
        try {
            LicenseInfo.requestJson(activity, path, "GET", null, null);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no error for HTTP " + status);
    }

    /** 429 carries Retry-After clamped to 5..600 (default 60); 401/403 are refusals; JSON "error" wins over fallbacks. */
    @Test
    public void errorStatusesBecomeMessages() {
        // A Retry-After of 2 is raised to the floor of 5, and statusCode carries that wait in
        // seconds; the JSON "error" text becomes the message.
        HttpStatusException slow = (HttpStatusException) failure("/a", 429, "{\"error\":\"Slow.\"}", "Retry-After", "2");
        assertEquals(5, slow.statusCode);
        assertEquals("Slow.", slow.getMessage());
        // 900 is lowered to the ceiling of 600, and an HTML body has no "error", so the fixed 429
        // text is used.
        slow = (HttpStatusException) failure("/b", 429, "<html>busy</html>", "Retry-After", "900");
        assertEquals(600, slow.statusCode);
        assertEquals("Too many attempts. Try again in a minute.", slow.getMessage());
        // A non-numeric Retry-After falls back to 60.
        assertEquals(60, ((HttpStatusException) failure("/c", 429, "", "Retry-After", "soon")).statusCode);

        Exception refused = failure("/d", 401, "not json");
        assertTrue(refused instanceof LicenseException);
        assertEquals("This device is not approved.", refused.getMessage());
        // An all-blank "error" does not count, so 403 gets the same fallback as 401.
        refused = failure("/e", 403, "{\"error\":\"  \"}");
        assertTrue(refused instanceof LicenseException);
        assertEquals("This device is not approved.", refused.getMessage());

        // Other statuses are not refusals, but they still take the JSON error text.
        Exception other = failure("/f", 500, "{\"error\":\"Down for maintenance.\"}");
        assertFalse(other instanceof LicenseException);
        assertEquals("Down for maintenance.", other.getMessage());
        // With no usable JSON error, the message names the status.
        assertEquals("The update service returned HTTP 502.", failure("/g", 502, "Bad gateway").getMessage());
    }

    /** A 2xx answer: empty body is {}, the Date header becomes _server_time; the token goes only in Authorization. */
    @Test
    public void successAnswerAndRequestHeaders() throws Exception {
        api.answer("/ok", 200, "");
        // An empty token is passed; the first recorded request shows "null" authorization, so no
        // Authorization header is sent.
        JSONObject empty = LicenseInfo.requestJson(activity, "/ok", "GET", null, "");
        // The only key is _server_time, added from the Date header to the {} produced by the empty
        // body.
        assertEquals(1, empty.length());
        // The scripted server's Date comes from this machine's clock, so a minute's tolerance is
        // enough.
        assertTrue(Math.abs(empty.getLong("_server_time") - System.currentTimeMillis()) < 60_000L);
        LicenseInfo.requestJson(activity, "/ok", "POST", "{\"x\":1}", "tok");
        assertEquals("GET /ok|null|", api.requests.get(0));
        assertEquals("POST /ok|Bearer tok|{\"x\":1}", api.requests.get(1));
    }

    /** An activation answer without a token is a refusal: nothing is stored, the code is sent trimmed. */
    @Test
    public void activationWithoutTokenIsRefused() throws Exception {
        api.answer("/v1/activate", 200, "{\"licenseCode\":\"ABCD-EFGH-JKLM\",\"expiresAt\":null}");
        new BackgroundTask(activity.getApplicationContext(), " ABCD-EFGH-JKLM ", "/v1/activate",
                new WeakReference<>(activity), collect, 0).run();
        await(() -> !results.isEmpty());
        assertEquals("false The license service did not approve this device.", results.get(0));
        assertFalse(prefs().contains("token"));
        // The limit of 3 keeps the JSON body whole even if it holds a "|"; part 2 is the body.
        JSONObject sent = new JSONObject(api.requests.get(0).split("\\|", 3)[2]);
        assertEquals("ABCD-EFGH-JKLM", sent.getString("code"));
        assertEquals(LicenseInfo.getDeviceId(activity), sent.getString("deviceId"));
    }

    /**
     * The background recheck (ActionTask kind 1, with MainActivity's callback): a refusal or licenseValid=false clears
     * the stored licence and is told to the user; no answer keeps it.
     */
    @Test
    public void backgroundRecheckClearsRefusedLicense() throws Exception {
        Context app = activity.getApplicationContext();
        // The adapter around MainActivity's licenseChecker is the callback the recheck reports to.
        MultiRoleAdapter revoked = new MultiRoleAdapter(activity.licenseChecker, 9);
        // Each row gives the status, the body, and the toast expected; null means no toast and the
        // licence is kept.
        String[][] cases = {
                {"403", "{\"error\":\"Revoked.\"}", "Revoked."},
                {"200", "{\"licenseValid\":false}", "This license is no longer active."},
                {"503", "down", null},
        };
        for (String[] c : cases) {
            // Resets the toast count so each case is checked on its own.
            ShadowToast.reset();
            api.answer("/v1/license", Integer.parseInt(c[0]), c[1]);
            // Rewritten every round because the earlier cases clear the token and code.
            prefs().edit().putString("token", "t-1").putString("license_code", "ABCD").commit();
            new ActionTask(app, "t-1", new WeakReference<>(activity), revoked, 1).run();
            // Toasts are posted to the main looper, so it is run before asserting.
            ShadowLooper.idleMainLooper();
            if (c[2] == null) {
                assertEquals(0, ShadowToast.shownToastCount());
                assertEquals("t-1", LicenseInfo.getToken(app));
            } else {
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
                assertFalse(prefs().contains("token") || prefs().contains("license_code"));
            }
        }
        // A refusal for a token that was replaced meanwhile leaves the new one alone.
        prefs().edit().putString("token", "t-2").commit();
        api.answer("/v1/license", 403, "{}");
        new ActionTask(app, "t-1", new WeakReference<>(activity), revoked, 1).run();
        assertEquals("t-2", LicenseInfo.getToken(app));
    }

    /** Stored licence data that must not count as active: stale, from before a reboot, unreadable or expired. */
    @Test
    public void storedLicenseIsRefusedWhenStaleOrExpired() {
        // Moves elapsed realtime 30 h forward so that now minus 25 h stays positive.
        ShadowSystemClock.advanceBy(Duration.ofHours(30));
        long now = SystemClock.elapsedRealtime();
        // Case 1 was verified 25 h ago. In case 2 the verification time lies ahead of elapsed
        // realtime, as after a reboot. Case 3 has unreadable expiry text. In case 4, the server
        // time at verification plus 2 h of elapsed time passes the expiry.
        Object[][] cases = {
                {"", now - Duration.ofHours(25).toMillis(), System.currentTimeMillis()},
                {"", now + 1000L, System.currentTimeMillis()},
                {"next week", now, System.currentTimeMillis()},
                {"2030-01-01T00:00:00Z", now - Duration.ofHours(2).toMillis(), 1893452400000L},
        };
        for (Object[] c : cases) {
            prefs().edit().putString("token", "t-1").putString("license_expires_at", (String) c[0])
                    .putLong("license_verified_elapsed", (Long) c[1]).putLong("license_server_time", (Long) c[2]).commit();
            // The failure message names the expiry and verification time of the case that passed
            // wrongly.
            assertFalse(c[0] + " " + c[1], LicenseInfo.hasActiveLicense(activity));
        }
        // 1893452400000 is 2029-12-31T23:00Z; two hours have passed since on the server's clock.
        assertTrue(LicenseInfo.isLicenseExpired(activity, "2030-01-01T00:00:00Z"));
    }

    /** Expiry text: the four ISO-8601 forms only, whole string; blank, null and "null" mean lifetime. */
    @Test
    public void expiryTimestampsAndLifetime() throws Exception {
        long at = LicenseInfo.parseTimestamp("2030-01-02T03:04:05Z").getTime();
        // Surrounding spaces are trimmed, and ".123" adds 123 ms.
        assertEquals(at + 123, LicenseInfo.parseTimestamp(" 2030-01-02T03:04:05.123Z ").getTime());
        // 05:04:05 at +02:00 is 03:04:05 UTC, the same instant.
        assertEquals(at, LicenseInfo.parseTimestamp("2030-01-02T05:04:05+02:00").getTime());
        assertEquals(at + 500, LicenseInfo.parseTimestamp("2030-01-02T03:04:05.500+00:00").getTime());
        // A date alone, a space separator, trailing text and month 13 are all rejected, so parsing
        // covers the whole string and does not roll invalid fields over.
        for (String bad : new String[]{"2030-01-02", "2030-01-02 03:04:05", "2030-01-02T03:04:05Zjunk", "2030-13-02T03:04:05Z"}) {
            try {
                LicenseInfo.parseTimestamp(bad);
                fail(bad);
            } catch (java.text.ParseException expected) {
            }
        }
        // A missing key, JSON null, blank text and "NULL" in any case all give "" (lifetime).
        for (String body : new String[]{"{}", "{\"expiresAt\":null}", "{\"expiresAt\":\" \"}", "{\"expiresAt\":\"NULL\"}"}) {
            assertEquals("", LicenseInfo.parseExpiresAt(new JSONObject(body)));
        }
        assertEquals("2030-01-02T03:04:05Z", LicenseInfo.parseExpiresAt(new JSONObject("{\"expiresAt\":\" 2030-01-02T03:04:05Z\"}")));
    }

    /** The licence badge and expiry text: TRIAL only for a TRIAL- code; hours under 48 h (at least 1h), then days, then ended. */
    @Test
    public void licenseBadgeAndExpiryText() {
        // With nothing stored, the badge is empty.
        assertEquals("", LicenseInfo.describeLicenseStatus(activity));
        assertEquals("No active license", LicenseInfo.describeExpiry(activity));
        // Produces the plain "Z" form, in UTC, which parseTimestamp accepts.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // "trial-" counts as TRIAL regardless of case. 20 minutes left still shows the 1h minimum.
        // 47.5 h shows 47h, so hours are truncated. 50 h / 24 = 2.08 shows 2d. A past time shows
        // ended, and an empty expiry shows only PRO.
        Object[][] cases = {
                {"trial-ABCD", iso.format(new Date(now + 20 * 60_000L)), "TRIAL · 1h"},
                {"ABCD", iso.format(new Date(now + 47 * 3_600_000L + 1_800_000L)), "PRO · 47h"},
                {"ABCD", iso.format(new Date(now + 50 * 3_600_000L)), "PRO · 2d"},
                {"TRIAL-X", iso.format(new Date(now - 1000L)), "TRIAL · ended"},
                {"ABCD", "", "PRO"},
        };
        for (Object[] c : cases) {
            prefs().edit().putString("token", "t-1").putString("license_code", (String) c[0])
                    .putString("license_expires_at", (String) c[1]).commit();
            assertEquals(c[2], LicenseInfo.describeLicenseStatus(activity));
        }
        // The last case left license_expires_at empty, which reads as lifetime.
        assertEquals("No expiry (lifetime license)", LicenseInfo.describeExpiry(activity));
        assertEquals("Code  ABCD", LicenseInfo.describeLicenseCode(activity));
        // Unreadable expiry text and a missing code each get their own "unavailable" text.
        prefs().edit().putString("license_expires_at", "soon").remove("license_code").commit();
        assertEquals("Expiry date unavailable", LicenseInfo.describeExpiry(activity));
        assertEquals("License code unavailable", LicenseInfo.describeLicenseCode(activity));
    }

    /** The Settings activation dialog: an incomplete code sends nothing; a 429 shows its wait and re-enables the button. */
    @Test
    public void settingsActivationDialogRefusals() throws Exception {
        // Every activation attempt in this test gets a 429 with a 30-second wait.
        api.answer("/v1/activate", 429, "{}", "Retry-After", "30");
        EditText code = new EditText(activity);
        Button submit = new Button(activity);
        TextView status = new TextView(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        ActivationClickListener listener = new ActivationClickListener(code, submit, status, activity, dialog, null);
        // Nine characters with the hyphen fall short of 12, so only a field error is set and no
        // request is sent.
        code.setText("ABCD-EFGH");
        listener.onClick(submit);
        assertEquals("Enter the full 12-character code", String.valueOf(code.getError()));
        // Lower case with hyphens passes: 12 characters once the hyphens are left out.
        code.setText("abcd-efgh-jklm");
        listener.onClick(submit);
        // The button stays disabled while the request is in flight.
        assertFalse(submit.isEnabled());
        // It is enabled again once the 429 has been handled.
        await(() -> submit.isEnabled());
        assertEquals("Too many attempts. Try again in 30s.", status.getText().toString());
        // Refusals are shown in this light red.
        assertEquals(Color.rgb(255, 130, 130), status.getCurrentTextColor());
        // Only the complete code reached the server.
        assertEquals(1, api.requests.size());
    }
}
