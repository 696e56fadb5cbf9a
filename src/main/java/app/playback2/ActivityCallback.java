/*
 * Callback contract that hands an Activity to the implementing object.
 */
package app.playback2;

import android.app.Activity;

public interface ActivityCallback {
    void attachActivity(Activity activity);
}
