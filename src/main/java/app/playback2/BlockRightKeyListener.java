/*
 * Consumes only the key-down of D-pad right, so focus cannot move right from the attached view;
 * other keys and key-ups pass on.
 */
package app.playback2;

import android.view.KeyEvent;
import android.view.View;

/** Swallows D-pad right presses. */
public final class BlockRightKeyListener implements View.OnKeyListener {
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
