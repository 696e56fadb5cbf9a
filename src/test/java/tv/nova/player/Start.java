/*
 * Runs the app's launch once for a person to look at, without any assertions. It installs
 * AndroidKeyStoreStandIn, then starts LicenseServerStandIn in try-with-resources so the server
 * closes even if the launch throws, and points nova.license.api at it. It drives MainActivity
 * through its lifecycle and drains the main looper once. It then prints the text of every shown
 * view and, when the decor view has a size, renders it into a bitmap saved as PNG.
 */
package tv.nova.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreStandIn;
import standin.LicenseServerStandIn;

/**
 * The start (README: mvn -B test -Dtest=Start): launches MainActivity under Robolectric as Android
 * would (create, start, resume), with the licence stand-in answering the licence API, prints the
 * visible texts of the screen and saves a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (LicenseServerStandIn server = LicenseServerStandIn.start()) {
            System.setProperty("nova.license.api", server.baseUrl());
            // visible() attaches the window, so the decor view is measured and gets a size for the
            // picture.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
            // Runs only the work already posted; a licence answer that arrives later is not waited
            // for.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("== The screen shows:");
            printTexts(root);
            // A zero size means no layout happened, and createBitmap would throw on it, so the
            // picture is skipped.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File("target/start.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // For PNG, which is lossless, the quality value 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== Picture of the window: " + png.getAbsolutePath());
            }
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(text);
            else if (hint != null && hint.length() > 0) System.out.println("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
