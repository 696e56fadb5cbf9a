package app.playback2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Redraws a rounded background on focus change. kind picks one of three styles. Focus gives a
 * lighter fill and a thicker stroke.
 */
public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Context context;

    public FocusBackgroundListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        switch (this.kind) {
            case 0:
                int fillColor = focused ? Color.rgb(29, 48, 62) : Palette.surfaceRaised;
                // Sizes are given in dp and converted to pixels for the current display density.
                int fillPx = IptvUtils.dpToPx(context, 10.0f);
                int strokePx = IptvUtils.dpToPx(context, focused ? 2.0f : 1.0f);
                int strokeColor = focused ? Palette.accent : Color.rgb(35, 48, 64);
                view.setBackground(IptvUtils.roundedBackground(fillColor, fillPx, strokePx, strokeColor));
                return;
            case 1:
                int fillColor2 = focused ? Color.rgb(36, 56, 70) : Palette.surfaceRaised;
                int fillPx2 = IptvUtils.dpToPx(context, 12.0f);
                int strokePx2 = IptvUtils.dpToPx(context, focused ? 3.0f : 1.0f);
                int strokeColor2 = focused ? Palette.textPrimary : Color.rgb(53, 70, 87);
                view.setBackground(IptvUtils.roundedBackground(fillColor2, fillPx2, strokePx2, strokeColor2));
                return;
            // Any kind other than 0 or 1 uses this style.
            default:
                int fillColor3 = focused ? Color.rgb(29, 48, 62) : Palette.surfaceRaised;
                int fillPx3 = IptvUtils.dpToPx(context, 11.0f);
                int strokePx3 = IptvUtils.dpToPx(context, focused ? 2.0f : 1.0f);
                int strokeColor3 = focused ? Palette.accent : Color.rgb(42, 57, 75);
                view.setBackground(IptvUtils.roundedBackground(fillColor3, fillPx3, strokePx3, strokeColor3));
                return;
        }
    }
}
