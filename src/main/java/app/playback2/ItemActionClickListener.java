/*
 * Handles one click according to an action code, reading owner, item and extra as different types
 * for each code, so the constructor arguments must match the action or the casts fail at click
 * time. Code 0 toggles a channel favourite from a list row, code 1 records a settings row's
 * position and then runs a move, and any other code saves a custom URL typed into a dialog.
 */
package app.playback2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.activation.ItemAdapter;
import tv.nova.player.MainActivity;

public final class ItemActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object item;
    public final Object extra;

    public ItemActionClickListener(Object owner, Object item, Object extra, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
        this.extra = extra;
    }

    @Override
    public void onClick(View clicked) {
        switch (this.action) {
            case 0: {
                HomeScreen home = ((ItemAdapter) owner).screen;
                ChannelInfo entry = (ChannelInfo) item;
                AppState state = home.state;
                // The catalog section and info view are reset before the favourite is toggled.
                state.catalogSection = 1;
                state.infoView = null;
                home.activity.catalogScreen.toggleFavorite(entry);
                // On tab 4 the whole content is refreshed; on other tabs only the clicked row,
                // found from the holder's current adapter position, is rebound.
                if (home.selectedTab == 4) {
                    home.refreshContent();
                } else {
                    int pos = ((ChannelRowHolder) extra).getBindingAdapterPosition();
                    ((ItemAdapter) owner).notifyItemChanged(pos);
                }
                return;
            }
            case 1: {
                SettingsPanel panel = (SettingsPanel) owner;
                LinearLayout row = (LinearLayout) item;
                Runnable moveRow = (Runnable) extra;
                // The index is read before moveRow runs, so it reflects where the row sat when it
                // was clicked.
                panel.pendingFocusIndex = panel.contentLayout.indexOfChild(row);
                moveRow.run();
                return;
            }
            default: {
                SettingsPanel panel = (SettingsPanel) owner;
                EditText input = (EditText) item;
                String url = input.getText().toString();
                MainActivity activity = panel.activity;
                // A non-null result is an error message, which is shown while the dialog stays
                // open for correction; null means the URL was saved.
                String error = IptvUtils.saveCustomUrl(activity, url);
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    return;
                }
                ((AlertDialog) extra).dismiss();
                Toast.makeText(activity, "Saved. Tap Reload TV Guide to load it now.", Toast.LENGTH_LONG).show();
                panel.rebuildPage();
                return;
            }
        }
    }
}
