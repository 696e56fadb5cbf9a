package app.playback2;

/**
 * Home screen follow-ups, chosen by kind. Kind 1 runs after a licence code was activated from the
 * Settings tab and redraws the current tab, so its header badge and licence card show the new
 * licence.
 */
public final class MoviesLoadRunner implements Runnable {
    public final HomeScreen owner;
    public final int kind;

    public MoviesLoadRunner(HomeScreen owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                owner.showTab(owner.selectedTab);
                return;
            case 0: {
                // The home Movies tab's category load failed. Only the message is shown: a rebuild
                // would start the load again at once; opening Movies again retries.
                owner.state.moviesLoading = false;
                owner.state.moviesMessage = "Could not load movie categories. Open Movies again to retry.";
                if (owner.rebuildPending && owner.selectedTab == 3) {
                    owner.rootContainer.removeAllViews();
                    android.widget.LinearLayout column = owner.createColumn();
                    column.addView(owner.createMessageBox(owner.state.moviesMessage), owner.createSectionParams());
                    owner.rootContainer.addView(column);
                }
                return;
            }
        }
    }
}
