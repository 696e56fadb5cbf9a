/*
 * Long-press handler that toggles a movie in favorites through the CatalogScreen reached from its
 * owner. Kind 0 expects an ItemListAdapter, and every other kind expects a ChannelAdapter. Both
 * branches return true, which consumes the long press so no click follows it.
 */
package app.playback2;

import android.view.View;

import app.callback.CatalogScreen;
import tv.nova.player.MainActivity;

public final class ItemLongPressListener implements View.OnLongClickListener {

    public final int kind;
    public final Object owner;
    public final ChannelInfo movie;

    public ItemLongPressListener(Object owner, ChannelInfo movie, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.movie = movie;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (kind) {
        case 0: {
            // Kind 0 toggles through the adapter's CatalogScreen. Other kinds go through the
            // activity's catalogScreen.
            ItemListAdapter adapter = (ItemListAdapter) owner;
            CatalogScreen screen = (CatalogScreen) adapter.owner;
            screen.toggleFavorite(movie);
            return true;
        }
        default: {
            // A non-zero kind paired with any owner other than a ChannelAdapter fails here with a
            // ClassCastException.
            ChannelAdapter adapter = (ChannelAdapter) owner;
            MainActivity activity = adapter.owner.activity;
            activity.catalogScreen.toggleFavorite(movie);
            return true;
        }
        }
    }
}
