/*
 * Focus listener that restyles a view with a rounded background and a scale change, in one of
 * three looks chosen by mode. The owner is a MovieBrowserScreen in mode 0, a Context in mode 1,
 * and a MainActivity in every other mode. selected marks the view as the current choice and
 * changes its fill in each mode.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import tv.nova.player.MainActivity;

public final class FocusStyler implements View.OnFocusChangeListener {

    public final int mode;
    public final Object owner;
    public final boolean selected;

    public FocusStyler(Object owner, boolean selected, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.selected = selected;
    }

    /**
     * Shorthand for mode 1, with the Context stored as owner.
     */
    public FocusStyler(boolean selected, Context context) {
        mode = 1;
        this.selected = selected;
        owner = context;
    }

    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        switch (mode) {
        case 0: {
            MovieBrowserScreen screen = (MovieBrowserScreen) owner;
            // For the fill, selected wins over focus, so a selected chip keeps the accent fill.
            // The border and the scale still follow focus.
            int fill = selected ? Palette.accent : (hasFocus ? Color.rgb(23, 45, 54) : Palette.background);
            int border = hasFocus ? Palette.textPrimary : Color.rgb(35, 52, 65);
            int radius = IptvUtils.dpToPx(screen.activity, 17);
            int width = IptvUtils.dpToPx(screen.activity, hasFocus ? 2 : 1);
            focusedView.setBackground(IptvUtils.roundedBackground(fill, radius, width, border));
            float scale = hasFocus ? 1.06f : 1.0f;
            // The scale animates to 1.06 on focus and back to 1.0 on blur over 120 ms. Animating
            // from the current value lets a quick focus change reverse smoothly.
            focusedView.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            return;
        }
        case 1: {
            // Mode 1 has four fills: selected and focused, selected only, focused only, and
            // neither.
            int fill = selected ? (hasFocus ? Color.rgb(147, 255, 227) : Palette.accent)
                    : (hasFocus ? Color.rgb(36, 56, 70) : Palette.surfaceRaised);
            int border = hasFocus ? Palette.textPrimary : Color.rgb(53, 70, 87);
            int radius = IptvUtils.dpToPx((Context) owner, 12);
            int width = IptvUtils.dpToPx((Context) owner, hasFocus ? 3 : 1);
            focusedView.setBackground(IptvUtils.roundedBackground(fill, radius, width, border));
            float scale = hasFocus ? 1.02f : 1.0f;
            // Mode 1 sets the scale directly instead of animating it, so the 1.02 growth appears
            // at once.
            focusedView.setScaleX(scale);
            focusedView.setScaleY(scale);
            return;
        }
        default: {
            MainActivity activity = (MainActivity) owner;
            // A focused view gets a bordered background. A selected view without focus gets a
            // borderless fill with stroke width 0. Any other view has its background removed.
            if (hasFocus) {
                focusedView.setBackground(IptvUtils.roundedBackground(
                        Color.rgb(23, 45, 54), IptvUtils.dpToPx(activity, 17), IptvUtils.dpToPx(activity, 2), Palette.accent));
            } else if (selected) {
                focusedView.setBackground(IptvUtils.roundedBackground(
                        Color.rgb(18, 38, 48), IptvUtils.dpToPx(activity, 17), 0, 0));
            } else {
                focusedView.setBackground(null);
            }
            float scale = hasFocus ? 1.06f : 1.0f;
            focusedView.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
        }
        }
    }
}
