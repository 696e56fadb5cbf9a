/*
 * Opens the sports events screen on the given activity when the action code is 0, and the menu for
 * every other code.
 */
package app.playback2;

import android.view.View;

import tv.nova.player.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
        public final int action; public final MainActivity activity;

    public ActionClickListener (MainActivity activity, int action) { this.activity=activity; this.action=action; }

    @Override
    public final void onClick(View v) { switch (action) {
        case 0: activity.showSportsEvents();break; default: activity.showMenu(); }
    }
}
