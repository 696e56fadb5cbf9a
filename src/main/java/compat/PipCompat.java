package compat;

import android.app.Activity;
import android.app.PictureInPictureParams;

/** Android's picture-in-picture calls, available from API 26. */
public final class PipCompat {
    private PipCompat() {
    }

    /** Nothing has to be set up before the parameters are built. */
    public static void prepare() {
    }

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void enterPip(Activity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
