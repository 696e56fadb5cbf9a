package app.activation;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.playback2.ItemActionClickListener;
import app.playback2.AppState;
import app.playback2.ChannelInfo;
import app.playback2.ChannelRowHolder;
import app.playback2.ChannelRowViews;
import app.playback2.HomeScreen;
import app.playback2.ItemClickListener;
import app.playback2.Programme;
import app.playback2.SportsHelper;
import app.playback2.ThemeUtils;

/**
 * The home screen's channel list. channels is the whole unique list handed to the player for
 * zapping; filtered is what the rows show. HomeScreen.refreshContent sets both.
 */
public final class ItemAdapter extends RecyclerView.Adapter<ChannelRowHolder> {
    public final HomeScreen screen;
    public List channels = new ArrayList();
    public List filtered = new ArrayList();
    public View emptyView;

    public ItemAdapter(HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final int getItemCount() {
        return this.filtered.size();
    }

    @Override
    public final ChannelRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelRowViews row = new ChannelRowViews(this.screen.activity);
        row.host.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ChannelRowHolder(row);
    }

    /**
     * Shows the channel name, the programme on now with how far it has run (in thousandths), and
     * the star filled when the channel is a favourite. Without a programme the subtitle is the
     * channel's group and the bar and dot are hidden.
     */
    @Override
    public final void onBindViewHolder(ChannelRowHolder holder, int position) {
        ChannelInfo channel = (ChannelInfo) this.filtered.get(position);
        ChannelRowViews row = holder.views;
        AppState state = this.screen.state;
        long now = System.currentTimeMillis();
        row.title.setText(channel.name);
        Programme programme = SportsHelper.currentProgram(state.guide, channel, now);
        if (programme != null) {
            row.subtitle.setText(programme.title);
            long length = programme.end - programme.start;
            row.progress.setProgress(length > 0L ? (int) Math.max(0L, Math.min(1000L, (now - programme.start) * 1000L / length)) : 0);
            row.progress.setVisibility(View.VISIBLE);
            row.dot.setVisibility(View.VISIBLE);
        } else {
            row.subtitle.setText(channel.group == null ? "" : channel.group);
            row.progress.setVisibility(View.GONE);
            row.dot.setVisibility(View.INVISIBLE);
        }
        boolean favorite = state.favorites.contains(channel.key);
        row.star.setText(favorite ? "\u2605" : "\u2606");
        row.star.setTextColor(favorite ? ThemeUtils.accent : ThemeUtils.subtle);
        row.star.setOnClickListener(new ItemActionClickListener(this, channel, holder, 0));
        row.host.setOnClickListener(new ItemClickListener(this, channel, 9));
    }
}
