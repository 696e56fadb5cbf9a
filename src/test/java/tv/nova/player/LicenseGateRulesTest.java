/*
 * Robolectric tests of the licence gate's own rules, each launching MainActivity against a
 * ScriptedLicenseApi that serves scripted answers on loopback and records every request. The
 * ScriptedLicenseApi constructor also sets the app's nova.license.api property, so start() must
 * create it before any activity is built, and stop() closes it after each test. Tests either seed
 * the nova_update preferences before launch or read them afterwards to see what the gate stored or
 * cleared. They drive the UI by finding views through their visible text, and they poll with await
 * until the main looper has delivered the network result.
 */
package tv.nova.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.player.ScriptedLicenseApi.await;
import static tv.nova.player.ScriptedLicenseApi.find;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.playback2.RefreshTask;
import standin.AndroidKeyStoreStandIn;

/** The licence gate's own rules: trial request, cooldown, code field, and stored licences refused at launch. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateRulesTest {
    /**
     * Created fresh for each test in start(); its request list records what the gate sent, and
     * tests that count requests rely on it starting empty or being cleared.
     */
    private ScriptedLicenseApi api;

    @Before
    public void start() throws Exception {
        // Installed before any activity is built, so the gate runs with AndroidKeyStoreStandIn in
        // place.
        AndroidKeyStoreStandIn.install();
        api = new ScriptedLicenseApi();
    }

    @After
    public void stop() {
        // Frees the loopback port; the nova.license.api property stays set until the next test's
        // constructor overwrites it.
        api.close();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the token and license_* keys the tests seed and check
        // live in this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("nova_update", 0);
    }

    private static View gate() {
        // setup() runs create, start, postCreate, resume and visible, so the gate is laid out when
        // the decor view is returned; each call builds a new activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /** START FREE 1-DAY TRIAL posts to /v1/trial with the device and no code; a refusal is shown and stores nothing. */
    @Test
    public void trialRequestSendsNoCodeAndShowsRefusal() throws Exception {
        // The error text in this 403 body is expected to appear on screen word for word.
        api.answer("/v1/trial", 403, "{\"error\":\"Trials are used up on this device.\"}");
        View root = gate();
        find(root, "START FREE 1-DAY TRIAL").performClick();
        // Checked before awaiting, because the progress text appears at once on click, before the
        // looper delivers the server's answer.
        assertNotNull(find(root, "Starting your free trial…"));
        await(() -> find(root, "Trials are used up on this device.") != null);
        assertEquals(1, api.requests.size());
        String request = api.requests.get(0);
        // A record reads METHOD path|Authorization|body, so |null| means the trial request carried
        // no Authorization header.
        assertTrue(request, request.startsWith("POST /v1/trial|null|") && request.contains("\"deviceId\""));
        assertFalse(request, request.contains("\"code\""));
        assertFalse(prefs().contains("token"));
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(find(root, "START FREE 1-DAY TRIAL").isEnabled());
    }

    /** A 429 blocks both buttons for Retry-After seconds with a countdown; taps meanwhile send nothing; then they free up. */
    @Test
    public void tooManyAttemptsStartsCooldown() throws Exception {
        // The Retry-After value 5 is what the countdown text and the 5.1 s wait below depend on.
        api.answer("/v1/activate", 429, "{\"error\":\"Slow down.\"}", "Retry-After", "5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Set on the real field, so the formatter runs; this value is already in its final form.
        activity.licenseChecker.licenseInput.setText("ABCD-EFGH-JKLM");
        find(root, "ACTIVATE LICENSE").performClick();
        await(() -> find(root, "Too many attempts. Try again in 5s.") != null);
        assertFalse(find(root, "ACTIVATE LICENSE").isEnabled());
        assertFalse(find(root, "START FREE 1-DAY TRIAL").isEnabled());
        // Taps during the cooldown; the 200 ms sleep gives any stray request time to reach the
        // server before the count is checked.
        find(root, "ACTIVATE LICENSE").performClick();
        find(root, "START FREE 1-DAY TRIAL").performClick();
        Thread.sleep(200);
        assertEquals(1, api.requests.size());
        assertTrue(api.requests.get(0), api.requests.get(0).contains("\"code\":\"ABCD-EFGH-JKLM\""));

        Thread.sleep(5100); // the cooldown runs on the wall clock
        // Once the wall clock is past the 5 s window, running a simulated second of main-looper
        // work lets the gate notice that the cooldown has ended.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(find(root, "You can try again now."));
        assertTrue(find(root, "ACTIVATE LICENSE").isEnabled());
    }

    /** The field keeps XXXX-XXXX-XXXX form; only a full 12-character code enables ACTIVATE; clear, paste; Back exits. */
    @Test
    public void codeFieldFormatsAndValidates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        EditText input = activity.licenseChecker.licenseInput;
        // The clear button is found by its ✕ text; it stays hidden while the field is empty.
        View clear = find(root, "\u2715");
        assertEquals(View.GONE, clear.getVisibility());

        // Letters are upper-cased, separators dropped, input cut at twelve characters and a dash
        // put after every four: abcd efgh_jklm99 keeps ABCDEFGHJKLM and loses the trailing 99.
        input.setText("abcd efgh_jklm99");
        assertEquals("ABCD-EFGH-JKLM", input.getText().toString());
        assertTrue(find(root, "ACTIVATE LICENSE").isEnabled());
        assertEquals(View.VISIBLE, clear.getVisibility());

        // ab-c1 2 leaves the five characters ABC12, shown as ABC1-2, which is too short to enable
        // ACTIVATE.
        input.setText("ab-c1 2");
        assertEquals("ABC1-2", input.getText().toString());
        assertFalse(find(root, "ACTIVATE LICENSE").isEnabled());
        // performClick runs the listener even on a disabled view, so this checks that the gate
        // itself refuses a short code with a field error and sends nothing.
        find(root, "ACTIVATE LICENSE").performClick();
        assertEquals("Enter the full 12-character code", String.valueOf(input.getError()));
        assertTrue(api.requests.isEmpty());

        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip made only of separators formats to nothing, which the gate reports as nothing to
        // paste.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "--"));
        find(root, "PASTE").performClick();
        assertEquals("Nothing to paste. Copy your code first.", String.valueOf(input.getError()));
        // Surrounding spaces and lower case are normalised the same way as typed text.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", " abcd-efgh-jklm "));
        find(root, "PASTE").performClick();
        assertEquals("ABCD-EFGH-JKLM", input.getText().toString());

        activity.onBackPressed();
        // Back on the gate finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** A stored licence past its expiry (by the server-time estimate) is cleared and the gate says so, offline. */
    @Test
    public void expiredStoredLicenseIsClearedAtLaunch() throws Exception {
        // The expiry lies long before the stored server time, and the elapsed-realtime stamp lets
        // the gate estimate the current server time from the device clock, with no network call.
        prefs().edit().putString("token", "t-expired").putString("license_expires_at", "2020-01-01T00:00:00Z")
                .putLong("license_server_time", System.currentTimeMillis())
                .putLong("license_verified_elapsed", SystemClock.elapsedRealtime()).commit();
        View root = gate();
        await(() -> find(root, "Your license has expired.") != null);
        assertFalse(prefs().contains("token"));
        // No request at all shows the expiry was judged offline.
        assertTrue(api.requests.isEmpty());
    }

    /** A leftover update package is removed at every launch. */
    @Test
    public void leftoverUpdateFileIsDeletedAtLaunch() throws Exception {
        // Created in the cache directory before launch; building the activity is expected to
        // delete it.
        File leftover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "nova-update.apk");
        assertTrue(leftover.createNewFile());
        gate();
        assertFalse(leftover.exists());
    }

    /** The start-up the gate hands over to retires the gate: shown (what Back reads) is cleared and show() is ignored. */
    @Test
    public void startUpRetiresTheGate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // shown is true once setup has put the gate on screen.
        assertTrue(activity.licenseChecker.shown);
        // Runs the start-up task directly on the test thread to retire the gate.
        new RefreshTask(activity, 2).run();
        assertFalse(activity.licenseChecker.shown);
        // A later show() call, such as an expiry message would make, must not bring the gate back.
        activity.licenseChecker.show("Your license has expired.", new RefreshTask(activity, 2));
        assertNull(find(activity.getWindow().getDecorView(), "Your license has expired."));
        assertFalse(activity.licenseChecker.shown);
    }

    /** An unreadable expiry holds the app behind the online check: refusals clear the licence, no answer keeps the gate. */
    @Test
    public void onlineCheckAtLaunchRefuses() throws Exception {
        // Each row holds a status, a body, the expected message and whether the stored token must
        // be gone afterwards; the server error keeps the licence.
        Object[][] cases = {
                {403, "{\"error\":\"Licence revoked.\"}", "Licence revoked.", true},
                {200, "{\"licenseValid\":false}", "This license is no longer active.", true},
                {500, "oops", "Could not verify this license. Connect to the internet and retry.", false},
        };
        for (Object[] c : cases) {
            // Cleared each round because the assertion below reads that round's first request.
            api.requests.clear();
            api.answer("/v1/license", (Integer) c[0], (String) c[1]);
            // An expiry of soon cannot be read as a time, so the gate must check online; clear()
            // first drops the previous round's state.
            prefs().edit().clear().putString("token", "t-1").putString("license_expires_at", "soon").commit();
            View root = gate();
            await(() -> find(root, (String) c[2]) != null);
            // The check sends the stored token as a Bearer header with an empty body.
            assertEquals("GET /v1/license|Bearer t-1|", api.requests.get(0));
            // The expected flag is compared with the token's absence, and the message serves as
            // the failure label.
            assertEquals(c[2].toString(), (Boolean) c[3], !prefs().contains("token"));
        }
    }
}
