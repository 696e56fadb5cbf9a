package app.playback2;

/**
 * A channel with its sort keys for SortComparator 20 and 21: group (event status), rank (how well
 * the programme matches a known event), score (channel priority), position (event number in the
 * name) and order (position in the original list).
 */
public final class RankedEvent {
    public final ChannelInfo channel;
    public final int group;
    public final int order;
    public final int rank;
    public int score;
    public int position;

    public RankedEvent(ChannelInfo channel, int group, int order, int rank) {
        this.channel = channel;
        this.group = group;
        this.order = order;
        this.rank = rank;
    }
}
