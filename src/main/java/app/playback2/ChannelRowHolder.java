package app.playback2;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of the home list; its itemView is the row's host LinearLayout.
 */
public final class ChannelRowHolder extends RecyclerView.ViewHolder {
    public final ChannelRowViews views;

    public ChannelRowHolder(ChannelRowViews row) {
        super(row.host);
        this.views = row;
    }
}
