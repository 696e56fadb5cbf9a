/*
 * Builds and binds RecyclerView rows for owner.visibleItems. Each row is a focusable card with a
 * numbered title, an optional LIVE badge, the current programme title and a 0–100 progress bar.
 * onCreateViewHolder builds the view tree in code and passes the subviews to ChannelViewHolder. A
 * full bind goes through bindRow, which calls updateRow and then attaches fresh listeners for that
 * row's channel. A bind with the "progress_refresh" payload calls only updateRow, so text,
 * progress, badge and card style are refreshed while the existing listeners are kept. All row data
 * comes from owner.state: favourites, guide, selected live category and current channel.
 */
package app.playback2;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import tv.nova.player.MainActivity;

// Adapter for channel rows showing the current programme and its progress.
public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LiveChannelScreen owner;

    public ChannelAdapter(LiveChannelScreen owner) {
        this.owner = owner;
    }

    @Override
    public final int getItemCount() {
        // The row count comes from owner.visibleItems, and every bound position is cast to
        // ChannelInfo, so the list must hold only ChannelInfo entries.
        return owner.visibleItems.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindRow((ChannelViewHolder) vh, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position, List payloads) {
        ChannelViewHolder holder = (ChannelViewHolder) vh;
        // A partial notify with "progress_refresh" only refreshes the row's content. An empty
        // payload list, meaning a full bind, falls through to bindRow, which also replaces the
        // listeners.
        if (payloads.contains("progress_refresh")) {
            updateRow(holder, (ChannelInfo) owner.visibleItems.get(position), position);
        } else {
            bindRow(holder, position);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // pad is the 12dp horizontal padding and bar margin, mid is the 6dp gap below each row,
        // and hairline is the 2dp height of the progress bar.
        int pad = IptvUtils.dpToPx(owner.activity, 12f);
        int mid = IptvUtils.dpToPx(owner.activity, 6f);
        int hairline = IptvUtils.dpToPx(owner.activity, 2f);
        MainActivity activity = owner.activity;

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setFocusable(true);
        container.setClickable(true);
        // The container is the RecyclerView's direct child, so it needs RecyclerView.LayoutParams;
        // the row has a fixed 68dp height.
        ViewGroup.MarginLayoutParams containerParams =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, IptvUtils.dpToPx(activity, 68f));
        containerParams.bottomMargin = mid;
        container.setLayoutParams(containerParams);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPaddingRelative(pad, IptvUtils.dpToPx(activity, 8f),
                pad, IptvUtils.dpToPx(activity, 4f));
        // Zero height with weight 1 lets the text block take whatever the 68dp leaves after the
        // progress bar and its bottom margin.
        container.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout titleLine = new LinearLayout(activity);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(titleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = IptvUtils.createTextView(activity, "", 16, Color.WHITE, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes a long title shrink and ellipsize instead of pushing the
        // LIVE badge off the line.
        titleLine.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView liveBadge = IptvUtils.createTextView(activity, "LIVE", 10,
                LiveChannelScreen.ACCENT, true);
        liveBadge.setPaddingRelative(IptvUtils.dpToPx(activity, 6f),
                IptvUtils.dpToPx(activity, 2f),
                IptvUtils.dpToPx(activity, 6f),
                IptvUtils.dpToPx(activity, 2f));
        liveBadge.setBackground(IptvUtils.roundedBackground(LiveChannelScreen.ACCENT_DARK,
                IptvUtils.dpToPx(activity, 6f), 0, 0));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.setMarginStart(IptvUtils.dpToPx(activity, 6f));
        // The badge starts hidden; updateRow decides its visibility on every bind.
        liveBadge.setVisibility(View.GONE);
        titleLine.addView(liveBadge, badgeParams);

        TextView status = IptvUtils.createTextView(activity, "", 13,
                LiveChannelScreen.TEXT_MUTED, false);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = IptvUtils.dpToPx(activity, 2f);
        content.addView(status, statusParams);

        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        // A maximum of 100 matches the whole-number percentage that updateRow computes.
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(LiveChannelScreen.ACCENT));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(LiveChannelScreen.CARD));
        LinearLayout.LayoutParams barParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hairline);
        barParams.setMargins(pad, 0, pad, IptvUtils.dpToPx(activity, 4f));
        container.addView(bar, barParams);

        return new ChannelViewHolder(container, title, liveBadge, status, bar);
    }

    /** Colours the card for the focused, active or normal state. */
    public final void applyFocusStyle(View card, boolean focused, boolean active) {
        // Focus wins over active. A focused card gets the accent fill and stroke, an active one
        // gets the highlight colours, and any other card gets the card fill with a fixed dark
        // stroke. The stroke is 2dp for focused or active cards and 1dp otherwise.
        int bg = focused ? LiveChannelScreen.ACCENT_DARK
                : active ? LiveChannelScreen.HIGHLIGHT_DARK : LiveChannelScreen.CARD;
        int stroke = focused ? LiveChannelScreen.ACCENT
                : active ? LiveChannelScreen.HIGHLIGHT : Color.rgb(35, 48, 64);
        int strokeWidth = IptvUtils.dpToPx(owner.activity, (focused || active) ? 2f : 1f);
        card.setBackground(IptvUtils.roundedBackground(bg,
                IptvUtils.dpToPx(owner.activity, 12f), strokeWidth, stroke));
    }

    /** Fills title, current programme, progress, LIVE badge and card style of one row. */
    public final void updateRow(ChannelViewHolder holder, ChannelInfo channel, int position) {
        // One timestamp serves both the programme lookup and the LIVE scoring, so the progress bar
        // and badge agree on the same moment.
        long nowMs = System.currentTimeMillis();
        AppState state = owner.state;
        String star = state.favorites.contains(channel.key) ? "  ★" : "";
        // Numbers are 1-based and zero-padded to two digits. For example, position 0 with a
        // favourite channel named News gives "01   News  ★", while position 99 or higher prints
        // three or more digits.
        holder.titleView.setText(String.format(Locale.US, "%02d   %s%s", position + 1, channel.name, star));

        Programme now = null;
        // The guide is queried only when the channel has a non-empty EPG key; without one, the row
        // shows an empty status and zero progress.
        if (!state.guide.epgKey(channel).isEmpty()) {
            XmltvGuide guide = state.guide;
            now = guide.programmeAt(guide.epgKey(channel), nowMs);
        }
        ProgressBar progress = holder.progressBar;
        TextView statusView = holder.statusView;
        if (now != null) {
            statusView.setText(now.title);
            // For a 3,600,000 ms programme viewed 900,000 ms after its start, 900,000 * 100 /
            // 3,600,000 gives 25. A programme that has not started, or has zero or negative
            // length, stays at 0, and one past its end gives 100. The multiply happens in long
            // before the division.
            long programLength = now.end - now.start;
            int percent = 0;
            if (programLength > 0L) {
                long elapsed = nowMs - now.start;
                if (elapsed > 0L) {
                    percent = elapsed >= programLength ? 100
                            : (int) (elapsed * 100L / programLength);
                }
            }
            progress.setProgress(percent);
        } else {
            statusView.setText("");
            progress.setProgress(0);
        }

        // LIVE badge only when the selected live category is one of the filter's categories
        // and the filter scores this channel 1.
        String query = state.selectedLiveCategory;
        boolean showLive = SportsEventFilter.CATEGORIES.contains(query)
                && SportsEventFilter.scoreEvent(query, channel,
                state.guide, nowMs) == 1;
        holder.liveBadge.setVisibility(showLive ? View.VISIBLE : View.GONE);

        View card = holder.itemView;
        // The card is styled as active when its channel key equals the current channel's key, and
        // focus is read from the view's live focus state.
        applyFocusStyle(card, card.hasFocus(),
                state.currentChannel != null
                        && channel.key.equals(state.currentChannel.key));
    }

    public final void bindRow(ChannelViewHolder holder, int position) {
        ChannelInfo channel = (ChannelInfo) owner.visibleItems.get(position);
        updateRow(holder, channel, position);

        // Listeners are replaced on every full bind because a recycled holder may still carry
        // listeners created for a different channel.
        FocusHighlighter focusHighlighter = new FocusHighlighter(this, channel, 1);
        View card = holder.itemView;
        card.setOnFocusChangeListener(focusHighlighter);
        card.setOnClickListener(new ItemClickListener(this, channel, 2));
        card.setOnLongClickListener(new ItemLongPressListener(
                this, channel, 1));
        card.setOnKeyListener(new KeyNavListener(this, 1));
    }
}
