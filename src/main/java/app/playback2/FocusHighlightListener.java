/*
 * Restyles one row's TextView each time its focus changes, by rebuilding a rounded background. A
 * focused row uses the accent colors, an unfocused selected row uses the highlight colors, and any
 * other row gets the raised surface with a thin grey border. The cast requires adapter.owner to be
 * a LiveChannelScreen.
 */
package app.playback2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final ItemListAdapter adapter;
    public final TextView view;
    public final boolean selected;

    public FocusHighlightListener(ItemListAdapter adapter, TextView view, boolean selected) {
        this.adapter = adapter;
        this.view = view;
        this.selected = selected;
    }

    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        int fill = hasFocus ? LiveChannelScreen.ACCENT_DARK : selected ? LiveChannelScreen.HIGHLIGHT_DARK : Palette.surfaceRaised;
        LiveChannelScreen owner = (LiveChannelScreen)adapter.owner;
        int radius = IptvUtils.dpToPx(owner.activity, 9.0F);
        // The border is 1 dp only for a row that is neither focused nor selected, otherwise 2 dp.
        // Both it and the 9 dp radius are converted to pixels using the activity.
        float strokeDp = !hasFocus && !selected ? 1.0F : 2.0F;
        int strokeColor = hasFocus ? LiveChannelScreen.ACCENT : selected ? LiveChannelScreen.HIGHLIGHT : Color.rgb(35, 48, 64);
        GradientDrawable background = IptvUtils.roundedBackground(fill, radius, IptvUtils.dpToPx(owner.activity, strokeDp), strokeColor);
        this.view.setBackground(background);
    }
}
