package app.activation;

import android.view.View;

import app.callback.CatalogScreen;
import app.core.TaggedHelper;
import app.playback2.AppState;
import app.playback2.ChannelInfo;
import app.playback2.MovieBrowserScreen;
import app.playback2.LiveChannelScreen;
import tv.nova.player.MainActivity;

/**
 * Kind 5 presses CONNECT on the login screen, 6 and 7 toggle the selected item as a favourite
 * (catalogue and live screen), 8 leaves the movie details.
 */
public final class ConnectClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;

    public ConnectClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 5:
                ((MainActivity) ((TaggedHelper) owner).target).loginScreen.connectXtream();
                break;
            case 6: {
                CatalogScreen screen = (CatalogScreen) owner;
                ChannelInfo item = ((AppState) screen.state).currentChannel;
                if (item != null) screen.toggleFavorite(item);
                break;
            }
            case 7: {
                LiveChannelScreen screen = (LiveChannelScreen) owner;
                ChannelInfo item = screen.state.currentChannel;
                if (item != null) screen.activity.catalogScreen.toggleFavorite(item);
                break;
            }
            default: {
                MovieBrowserScreen screen = (MovieBrowserScreen) owner;
                screen.selectedMovie = null;
                screen.render();
                break;
            }
        }
    }
}
