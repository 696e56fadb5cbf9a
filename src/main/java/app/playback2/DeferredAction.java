package app.playback2;

import android.view.View;

/**
 * Kind 0 moves to the UI thread and runs kind 1. Kind 1 resets the cache and may reload the sports
 * page. Any other kind restores focus to the list.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final ChannelBrowser2 host;

    public DeferredAction(ChannelBrowser2 host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:

                ChannelBrowser2 host = this.host;
                // runOnUiThread runs the action at once on the UI thread, or posts it from any
                // other thread. resetCache and reloadScreen therefore always happen on the UI
                // thread.
                DeferredAction restore = new DeferredAction(host, 1);
                host.activity.runOnUiThread(restore);
                break;
            case 1:

                ChannelBrowser2 host2 = this.host;
                host2.resetCache();
                ChannelBrowser state = host2.state;
                // The reload happens only at spanCount 1, page 3, with search text that is a
                // sports category or contains a sports keyword.
                if (state.spanCount == 1 && state.pageIndex == 3 &&
                        (SportsEventFilter.CATEGORIES.contains(state.searchText) ||
                                SportsEventFilter.hasSportsKeyword(state.searchText))) {
                    if (host2.host.playback.activePlayer != null) {
                        state.isPaused = true;
                    }
                    host2.activity.reloadScreen();
                }
                break;
            default:

                ChannelBrowser2 host3 = this.host;
                // When the list has no children, focus falls back to the RecyclerView itself, so
                // focus is not left elsewhere.
                View child = host3.recyclerView.getChildAt(0);
                if (child != null) {
                    child.requestFocus();
                } else {
                    host3.recyclerView.requestFocus();
                }
                break;
        }
    }
}
