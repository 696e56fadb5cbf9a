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
        MovieBrowserScreen controller = this.screen;
        ChannelInfo item = this.movie;
        TextView label = this.label;
        controller.activity.screenController.toggleFavorite(item);
        // Read after the toggle, so the star shows the new favourite state. Returning true
        // consumes the long press, so no click follows.
        boolean selected = controller.state.favorites.contains(item.key);
        String text = (selected ? "★ " : "") + TitleParser.cleanTitle(item.name);
        label.setText(text);
        return true;
    }
}
