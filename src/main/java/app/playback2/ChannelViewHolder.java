package app.playback2;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// View holder for a channel row.
public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keeps the subviews built in ChannelAdapter.onCreateViewHolder so binding needs no view lookups.
     */
    public final TextView titleView;
    public final TextView liveBadge;
    public final TextView statusView;
    public final ProgressBar progressBar;

    public ChannelViewHolder(LinearLayout view, TextView titleView, TextView liveBadge,
                      TextView statusView, ProgressBar progressBar) {
        super(view);
        this.titleView = titleView;
        this.liveBadge = liveBadge;
        this.statusView = statusView;
        this.progressBar = progressBar;
    }
}
