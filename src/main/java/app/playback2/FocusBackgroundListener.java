/*
 * Repaints a view's rounded background whenever its focus changes, picking one of three styles by
 * kind. Each style draws a surfaceRaised fill with a 1dp stroke when unfocused, and a lighter fill
 * with a thicker, brighter stroke when focused, so the focused view stands out.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Context context;

    public FocusBackgroundListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Kind 0 and the default branch (any kind other than 0 or 1) share the accent stroke, 2dp
        // focused width and focused fill, but differ in corner radius (10dp against 11dp) and
        // unfocused stroke colour. Only kind 1 uses a 3dp textPrimary stroke.
        switch (this.kind) {
            case 0:
                int inputFill = focused ? Color.rgb(29, 48, 62) : Palette.surfaceRaised;
                int inputRadius = IptvUtils.dpToPx(context, 10.0f);
                int inputStroke = IptvUtils.dpToPx(context, focused ? 2.0f : 1.0f);
                int inputStrokeColor = focused ? Palette.accent : Color.rgb(35, 48, 64);
                // A new drawable is built on every focus change, and dp sizes are converted on
                // each call using the context's density.
                view.setBackground(IptvUtils.roundedBackground(inputFill, inputRadius, inputStroke, inputStrokeColor));
                return;
            case 1:
                int buttonFill = focused ? Color.rgb(36, 56, 70) : Palette.surfaceRaised;
                int buttonRadius = IptvUtils.dpToPx(context, 12.0f);
                int buttonStroke = IptvUtils.dpToPx(context, focused ? 3.0f : 1.0f);
                int buttonStrokeColor = focused ? Palette.textPrimary : Color.rgb(53, 70, 87);
                view.setBackground(IptvUtils.roundedBackground(buttonFill, buttonRadius, buttonStroke, buttonStrokeColor));
                return;
            default:
                int fieldFill = focused ? Color.rgb(29, 48, 62) : Palette.surfaceRaised;
                int fieldRadius = IptvUtils.dpToPx(context, 11.0f);
                int fieldStroke = IptvUtils.dpToPx(context, focused ? 2.0f : 1.0f);
                int fieldStrokeColor = focused ? Palette.accent : Color.rgb(42, 57, 75);
                view.setBackground(IptvUtils.roundedBackground(fieldFill, fieldRadius, fieldStroke, fieldStrokeColor));
                return;
        }
    }
}
