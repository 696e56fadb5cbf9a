/*
 * Long-press handler that toggles a movie in favorites and rewrites its label to match. The label
 * gets a star prefix when the movie's key is now in favorites. It returns true, so the long press
 * is consumed.
 */
package app.playback2;

import android.view.View;
import android.widget.TextView;

public final class FavoriteLongClickListener implements View.OnLongClickListener {

    public final MovieBrowserScreen screen;
    public final ChannelInfo movie;
    public final TextView label;

    public FavoriteLongClickListener(MovieBrowserScreen screen, ChannelInfo movie, TextView label) {
        this.screen = screen;
        this.movie = movie;
        this.label = label;
    }

    @Override
    public boolean onLongClick(View view) {
        this.screen.activity.catalogScreen.toggleFavorite(this.movie);
        // Read back after the toggle, so the label shows the stored state.
        boolean selected = this.screen.state.favorites.contains(this.movie.key);
        String text = (selected ? "★ " : "") + TitleParser.cleanTitle(this.movie.name);
        this.label.setText(text);
        return true;
    }
}
