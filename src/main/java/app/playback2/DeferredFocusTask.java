/*
 * A Runnable with two jobs, chosen by which constructor built it: kind 0 moves focus within the
 * movie browser, and kind 1 restarts a live player. The generic fields are reused between the two
 * jobs. In kind 1, target holds the player, list holds the channel, flag says whether to rebuild
 * the source, and focusFirst carries the cross-protocol redirect setting. Both branches check the
 * current screen or controller state before acting.
 */
package app.playback2;

import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

public final class DeferredFocusTask implements Runnable {

    public final int kind;
    public final Object owner;
    public final boolean flag;
    public final boolean focusFirst;
    public final Object target;
    public final Object list;

    /**
     * Kind 1 constructor. The player and channel are stored in target and list, and run casts them
     * back from there.
     */
    public DeferredFocusTask(LivePlaybackController owner, ExoPlayer player, boolean rebuildSource, ChannelInfo channel, boolean allowCrossProtocolRedirects) {
        kind = 1;
        this.owner = owner;
        this.target = player;
        this.flag = rebuildSource;
        this.list = channel;
        this.focusFirst = allowCrossProtocolRedirects;
    }

    /**
     * Kind 0 constructor. flag asks for the search field, and focusFirst asks for the title view.
     */
    public DeferredFocusTask(MovieBrowserScreen owner, boolean flag, boolean focusFirst, TextView target, RecyclerView list) {
        kind = 0;
        this.owner = owner;
        this.flag = flag;
        this.focusFirst = focusFirst;
        this.target = target;
        this.list = list;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            MovieBrowserScreen screen = (MovieBrowserScreen) owner;
            // The task runs later, so it stops if the screen has left page 3 / section 2 or a movie
            // has been selected since.
            if (screen.state.pageIndex != 3 || screen.state.catalogSection != 2
                    || screen.selectedMovie != null) return;
            if (flag && screen.state.searchField != null) {
                // Prefer the search field when it exists.
                if (screen.state.searchField != null) screen.state.searchField.requestFocus();
                return;
            }
            // Fallback order for kind 0: the title view when focusFirst is set, then the empty
            // view, then the first visible list child, then the title view again. For example,
            // with focusFirst false, no empty view and three children, child 0 gets focus.
            TextView titleView = (TextView) target;
            if (focusFirst && titleView != null) {
                titleView.requestFocus();
            } else if (screen.emptyView != null) {
                screen.emptyView.requestFocus();
            } else if (((RecyclerView) list).getChildCount() > 0) {
                ((RecyclerView) list).getChildAt(0).requestFocus();
            } else if (titleView != null) {
                titleView.requestFocus();
            }
            return;
        }
        default: {
            LivePlaybackController live = (LivePlaybackController) owner;
            // Cleared first, so the controller sees no reconnect pending even when the player
            // check below fails and nothing else happens.
            live.pendingReconnect = null;
            // This is a reference comparison. If the controller has replaced its player since this
            // task was built, the old player is left alone.
            if (target == live.player) {
                ExoPlayer player = (ExoPlayer) target;
                // Rebuild the media source on an explicit retry, after repeated
                // attempts, or when the player has nothing loaded.
                boolean force = this.flag || live.reconnectAttempts > 1 || player.getCurrentTimeline().getWindowCount() == 0;
                if (force) {
                    // A negative smoothnessProfile falls back to 1.
                    int profile = live.smoothnessProfile >= 0 ? live.smoothnessProfile : 1;
                    player.setMediaSource(PlaybackFormats.createMediaSource(
                            live.context, live.currentUrl, profile,
                            (ChannelInfo) list, this.focusFirst));
                }
                // prepare and play run whether or not a new source was set, so every kind 1 run on
                // the current player restarts playback.
                player.prepare();
                player.play();
            }
            return;
        }
        }
    }
}
