package app.playback2;

import android.widget.LinearLayout;

import app.callback.ScreenHolder;

/**
 * Row holder whose ScreenHolder host must be a LinearLayout.
 */
public final class ChannelRowHolder extends E0.b0_2 {
    public final ScreenHolder holder;

    public ChannelRowHolder(ScreenHolder screenHolder) {
        super((LinearLayout) screenHolder.host);
        this.holder = screenHolder;
    }
}
