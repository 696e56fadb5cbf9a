package app.playback2;

import android.view.View;

/**
 * Kind 0 moves to the UI thread and runs kind 1. Kind 1 resets the cache and may reload the sports
 * page. Kind 7 presses CONNECT on the login screen, 8 ticks the licence screen's cooldown, 9
 * focuses a view, 10 hides the overlay's status text and 11 reports failed movie categories. Any
 * other kind restores focus to the list.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object host;

    public DeferredAction(Object host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:

                LiveChannelScreen screen = (LiveChannelScreen) this.host;
                // runOnUiThread runs the action at once on the UI thread, or posts it from any
                // other thread. resetCache and reloadScreen therefore always happen on the UI
                // thread.
                DeferredAction resetTask = new DeferredAction(screen, 1);
                screen.activity.runOnUiThread(resetTask);
                break;
            case 1:

                LiveChannelScreen liveScreen = (LiveChannelScreen) this.host;
                liveScreen.resetCache();
                AppState state = liveScreen.state;
                // The reload happens only at catalogSection 1, page 3, with a selected category
                // that is a sports category or contains a sports keyword. On the home page (2),
                // where the fetch starts, its list is re-ranked.
                if (state.catalogSection == 1 && state.pageIndex == 3 &&
                        (SportsEventFilter.CATEGORIES.contains(state.selectedLiveCategory) ||
                                SportsEventFilter.hasSportsKeyword(state.selectedLiveCategory))) {
                    if (liveScreen.host.livePlayback.player != null) {
                        state.keepPlayerOnRebuild = true;
                    }
                    liveScreen.activity.reloadScreen();
                } else if (state.pageIndex == 2) {
                    liveScreen.activity.homeScreen.refreshContent();
                }
                break;
            case 7:
                ((LoginScreen) this.host).connectXtream();
                break;
            case 8:
                ((LicenseScreen) this.host).updateCooldown();
                break;
            case 9:
                ((View) this.host).requestFocus();
                break;
            case 10:
                ((PlayerOverlay) this.host).statusView.setVisibility(View.GONE);
                break;
            case 11:
                MovieBrowserScreen movies = (MovieBrowserScreen) this.host;
                AppState movieState = movies.state;
                movieState.moviesLoading = false;
                movieState.moviesMessage = "Could not load movie categories. Open Movies again to retry.";
                // Only the message is updated: a full render would start the fetch again at once.
                if (movieState.catalogSection == 2 && movieState.pageIndex == 3) {
                    movies.updateEmptyMessage();
                }
                break;
            default:

                LiveChannelScreen focusScreen = (LiveChannelScreen) this.host;
                // When the list has no children, focus falls back to the RecyclerView itself, so
                // focus is not left elsewhere.
                View child = focusScreen.recyclerView.getChildAt(0);
                if (child != null) {
                    child.requestFocus();
                } else {
                    focusScreen.recyclerView.requestFocus();
                }
                break;
        }
    }
}
