/*
 * Focus listener that restyles a list row when its focus changes. The adapter and row arrive as
 * untyped holder and target, and mode decides how they are cast. Mode 0 draws the rounded
 * background itself. Other modes delegate to ChannelAdapter.applyFocusStyle and add whether the
 * row's channel is the one playing.
 */
package app.playback2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import tv.nova.player.MainActivity;

import app.callback.CatalogScreen;

/**
 * Mode 0 takes an ItemListAdapter holder and a TextView target. Any other mode takes a
 * ChannelAdapter holder and a ChannelInfo target.
 */
public final class FocusHighlighter implements View.OnFocusChangeListener {

    public final int mode;
    public final Object holder;
    public final Object target;

    public FocusHighlighter(Object holder, Object target, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.target = target;
    }

    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        switch (mode) {
        case 0: {
            ItemListAdapter adapter = (ItemListAdapter) holder;
            // A focused row gets a fixed fill, a 2dp border and the accent stroke. An unfocused
            // row gets the palette background, a 1dp border and the same stroke colour that
            // ItemListAdapter sets when it builds the row, so losing focus restores the built
            // look.
            int fill = hasFocus ? Color.rgb(23, 45, 54) : Palette.background;
            CatalogScreen screen = (CatalogScreen) adapter.owner;
            int radius = IptvUtils.dpToPx((MainActivity) screen.owner, 11.0F);
            float width = hasFocus ? 2.0F : 1.0F;
            GradientDrawable drawable = IptvUtils.roundedBackground(fill, radius,
                    IptvUtils.dpToPx((MainActivity) screen.owner, width),
                    hasFocus ? Palette.accent : Color.rgb(35, 48, 64));
            ((TextView) target).setBackground(drawable);
            return;
        }
        default: {
            ChannelInfo channel = (ChannelInfo) target;
            ChannelAdapter adapter = (ChannelAdapter) holder;
            ChannelInfo current = adapter.owner.state.currentChannel;
            // Channels are compared by key, so a different ChannelInfo instance for the same
            // stream still counts as playing. With no current channel, nothing counts as playing.
            boolean playing = current != null && channel.key.equals(current.key);
            adapter.applyFocusStyle(focusedView, hasFocus, playing);
        }
        }
    }
}
