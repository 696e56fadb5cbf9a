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

    public ClickHandler(MovieBrowserScreen o, ChannelInfo c, int tp) {
        this.type = tp;
        this.owner = o;
        this.item = c;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
        case 0:
            this.owner.controller.playFullscreen(this.item);
            return;
        case 1:
            MovieBrowserScreen screen = this.owner;
            screen.selectedMovie = this.item;
            screen.showDetails(this.item);
            return;
        case 2:
            MovieBrowserScreen screen2 = this.owner;
            screen2.selectedMovie = this.item;
            screen2.showDetails(this.item);
            return;
        case 3:
            this.owner.controller.playFullscreen(this.item);
            return;
        case 4:
            this.owner.activity.screenController.toggleFavorite(this.item);
            return;
        default:
            this.owner.activity.playerController.play(this.item);
            return;
        }
    }
}
