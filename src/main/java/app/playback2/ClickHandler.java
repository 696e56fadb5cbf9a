package app.playback2;

import android.view.View;

/**
 * 0 and 3 play full screen through the owner's controller, 1 and 2 select the item and show its
 * details, 4 toggles it as a favorite, and any other type plays through the activity's controller.
 */
public final class ClickHandler implements View.OnClickListener {
    public final MovieBrowserScreen owner;
    public final ChannelInfo item;
    public final int type;

    public ClickHandler(MovieBrowserScreen owner, ChannelInfo item, int type) {
        this.type = type;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
        case 0:
            this.owner.controller.playFullscreen(this.item);
            return;
        case 1:
            owner.selectedMovie = this.item;
            owner.showDetails(this.item);
            return;
        case 2:
            owner.selectedMovie = this.item;
            owner.showDetails(this.item);
            return;
        case 3:
            this.owner.controller.playFullscreen(this.item);
            return;
        case 4:
            this.owner.activity.catalogScreen.toggleFavorite(this.item);
            return;
        default:
            this.owner.activity.playerHost.play(this.item);
            return;
        }
    }
}
