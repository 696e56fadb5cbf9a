package app.playback2;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips a view to a rectangle with rounded corners of the given radius in pixels.
 */
public final class RoundedOutline extends ViewOutlineProvider {
    public final int radius;

    public RoundedOutline(int radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
