package app.playback2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Routes touches to the [GestureDetector]; while the shared flag is set, touches are consumed and
 * the flag is cleared when the finger is lifted.
 */
public final class GestureTouchListener implements View.OnTouchListener {
    public final GestureDetector detector;
    public final boolean[] scrolling;

    public GestureTouchListener(GestureDetector detector, boolean[] scrolling) {
        this.detector = detector;
        this.scrolling = scrolling;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The detector always sees the event first, even when the touch is consumed below.
        final boolean handled = this.detector.onTouchEvent(event);
        // The lift that ends a flagged gesture is consumed and clears the flag.
        if (event.getAction() == MotionEvent.ACTION_UP && this.scrolling[0]) {
            this.scrolling[0] = false;
            return true;
        }
        // The touch is consumed if the detector handled it or the flag is still set.
        return handled || this.scrolling[0];
    }
}
