package app.playback2;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The home Channels tab's "Categories" dialog: the picked entry becomes the selected category.
 */
public final class OptionPickListener implements DialogInterface.OnClickListener {
    public final HomeScreen home;
    public final ArrayList entries;

    public OptionPickListener(HomeScreen home, ArrayList entries) {
        this.home = home;
        this.entries = entries;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.home.selectedCategory = (String) this.entries.get(which);
        dialog.dismiss();
        this.home.rebuildContent();
    }
}
