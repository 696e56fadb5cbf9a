/*
 * An end-to-end Robolectric test of the licence gate against LicenseServerStandIn, whose base URL
 * is written into nova.license.api before each test and which is closed after it. The test types a
 * code, taps ACTIVATE and polls the main looper until the server's MESSAGE text appears. It uses
 * private helpers that walk the view tree for shown text views.
 */
package tv.nova.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreStandIn;
import standin.LicenseServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
    private LicenseServerStandIn server;

    @Before
    public void startLicenseServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = LicenseServerStandIn.start();
        System.setProperty("nova.license.api", server.baseUrl());
    }

    @After
    public void stopLicenseServer() {
        server.close();
    }

    /** With no licence stored the app opens on the gate; an activation from it comes back refused. */
    @Test
    public void gateShowsAndActivationIsRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Enter a license or start your free trial."));

        EditText code = null;
        // The last EditText in the tree is taken as the code field; with none, setText below fails
        // with a NullPointerException.
        for (TextView view : textViews(root)) if (view instanceof EditText) code = (EditText) view;
        code.setText("ABCD-EFGH-JKLM");
        find(root, "ACTIVATE LICENSE").performClick();

        // Up to 100 rounds of 50 ms, about 5 s, so the background request can finish and post its
        // result to the main looper.
        for (int i = 0; i < 100 && find(root, LicenseServerStandIn.MESSAGE) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(find(root, LicenseServerStandIn.MESSAGE));
        assertTrue(find(root, "ACTIVATE LICENSE").isEnabled());
    }

    private static TextView find(View root, String text) {
        for (TextView view : textViews(root)) {
            // Unlike ScriptedLicenseApi.find, only views currently shown count, and views are
            // checked in depth-first tree order.
            if (view.isShown() && view.getText().toString().contains(text)) return view;
        }
        return null;
    }

    /**
     * Collects text views depth-first in child order, each parent before its children.
     */
    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
