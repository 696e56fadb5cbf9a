/*
 * Restyles and enlarges a view while it holds focus, and returns it to normal scale when focus
 * leaves. Kind 0 keeps a constant accent fill and only adds a border; every other kind also
 * changes its fill and stroke colour.
 */
package app.playback2;

import android.graphics.Color;
import android.view.View;

import tv.nova.player.MainActivity;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final int kind;
    public final MainActivity activity;

    public FocusScaleListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        switch (this.kind) {
            case 0:
                int color = Palette.accent;
                int logoRadius = IptvUtils.dpToPx(activity, 12.0f);
                int borderWidth = focused ? IptvUtils.dpToPx(activity, 3.0f) : 0;
                // When unfocused, both border width and colour are 0, so only the accent fill
                // shows.
                int borderColor = focused ? Palette.textPrimary : 0;
                view.setBackground(IptvUtils.roundedBackground(color, logoRadius, borderWidth, borderColor));
                view.setScaleX(focused ? 1.06f : 1.0f);
                view.setScaleY(focused ? 1.06f : 1.0f);
                return;
            default:
                int fillColor = focused ? Color.rgb(36, 56, 70) : Palette.surface;
                int buttonRadius = IptvUtils.dpToPx(activity, 18.0f);
                int strokePx = IptvUtils.dpToPx(activity, focused ? 3.0f : 1.0f);
                int strokeColor = focused ? Palette.accent : Color.rgb(35, 52, 65);
                view.setBackground(IptvUtils.roundedBackground(fillColor, buttonRadius, strokePx, strokeColor));
                // Focused views grow by 8% here against 6% for kind 0; scaling leaves the layout
                // size unchanged, so the enlarged view can overlap its neighbours.
                view.setScaleX(focused ? 1.08f : 1.0f);
                view.setScaleY(focused ? 1.08f : 1.0f);
                return;
        }
    }
}
