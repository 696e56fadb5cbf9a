/*
 * One click listener class shared by many views. kind picks the action, and owner and payload are
 * cast to whatever that action needs. The actions play channels, change categories, toggle
 * favorites, switch the theme, check for updates, seek, reload the playlist, and switch bottom
 * tabs. The default case expects a MainActivity and a tab name. Two play paths store the chosen
 * channel's key under last_live_key before starting playback.
 */
package app.playback2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.account.AccountScreen;
import app.activation.ItemAdapter;
import app.callback.CatalogScreen;
import app.core.ActionBinding;
import tv.nova.player.MainActivity;

public final class ItemClickListener implements View.OnClickListener {

    public final int kind;
    public final Object owner;
    public final Object payload;

    public ItemClickListener(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
        case 0: {
            ItemListAdapter adapter = (ItemListAdapter) owner;
            CatalogScreen screen = (CatalogScreen) adapter.owner;
            // Kind 0 casts screen.controller to PlayerHost and starts the tapped channel.
            PlayerHost host = (PlayerHost) screen.controller;
            host.play((ChannelInfo) payload);
            return;
        }
        case 1: {
            ItemListAdapter adapter = (ItemListAdapter) owner;
            LiveChannelScreen browser = (LiveChannelScreen) adapter.owner;
            // Kind 1 passes the row's category label straight to the live browser.
            browser.selectCategory((String) payload);
            return;
        }
        case 2: {
            ChannelAdapter adapter = (ChannelAdapter) owner;
            adapter.owner.host.play((ChannelInfo) payload);
            return;
        }
        case 3: {
            PlayerOverlay overlay = (PlayerOverlay) owner;
            SharedPreferences prefs = overlay.activity.getSharedPreferences("nova_mobile", Context.MODE_PRIVATE);
            // apply writes the key asynchronously, so the click is not blocked. Playback then
            // starts with the overlay's own stream list passed along with the channel.
            prefs.edit().putString("last_live_key", ((ChannelInfo) payload).key).apply();
            overlay.setStreamAndPlay((ChannelInfo) payload, overlay.streams);
            return;
        }
        case 4: {
            // Kind 4 toggles the favorite only when a home screen exists. Before toggling, it sets
            // catalogSection to 1 and clears infoView. The star is recomputed from
            // overlay.appState in either case, so without a home screen the tap only refreshes the
            // star.
            PlayerOverlay overlay = (PlayerOverlay) owner;
            HomeScreen home = overlay.homeScreen;
            if (home != null) {
                ChannelInfo stream = overlay.stream;
                AppState homeState = home.state;
                homeState.catalogSection = 1;
                homeState.infoView = null;
                home.activity.catalogScreen.toggleFavorite(stream);
            }
            // Read after the toggle, so the star and its colour match the stored favorites.
            boolean starred = overlay.appState.favorites.contains(overlay.stream.key);
            String star = starred ? "★" : "☆";
            TextView starView = (TextView) payload;
            starView.setText(star);
            starView.setTextColor(starred ? ThemeUtils.accent : ThemeUtils.text);
            return;
        }
        case 5: {
            HomeScreen home = (HomeScreen) owner;
            // Kind 5 builds a category picker. OptionPickListener receives the same entries list
            // used for the labels, so a picked index maps back to the right category.
            ArrayList categories = (ArrayList) payload;
            ArrayList entries = new ArrayList();
            // "All" is prepended, so categories [A, B] becomes [All, A, B]. indexOf returns -1 when the
            // selected category is absent, and then no item is checked.
            entries.add("All");
            entries.addAll(categories);
            String[] labels = new String[entries.size()];
            for (int i = 0; i < labels.length; i++) {
                String category = (String) entries.get(i);
                // The "All" entry is shown as "All channels". Every other entry is turned into a
                // title through SportsHelper.toCategoryTitle.
                labels[i] = "All".equals(category) ? "All channels" : SportsHelper.toCategoryTitle(category);
            }
            int current = entries.indexOf(home.selectedCategory);
            AlertDialog.Builder builder = new AlertDialog.Builder(home.activity);
            builder.setTitle("Categories")
                    .setSingleChoiceItems(labels, current, new OptionPickListener(home, entries))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        case 6: {
            HomeScreen home = (HomeScreen) owner;
            String chosen = (String) payload;
            SharedPreferences prefs = home.activity.getSharedPreferences("nova_mobile", Context.MODE_PRIVATE);
            // Kind 6 saves the chosen theme name and applies it, then reopens tab 5 so the screen
            // is rebuilt after the theme has changed.
            prefs.edit().putString("mobile_theme", chosen).apply();
            ThemeUtils.applyTheme(chosen);
            home.showTab(5);
            return;
        }
        case 7: {
            HomeScreen home = (HomeScreen) owner;
            Context ctx = home.activity;
            // Kind 7 deletes any cached update file first, whichever branch follows.
            File apkFile = new File(ctx.getCacheDir(), "nova-update.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }
            String token = LicenseInfo.getToken(ctx);
            // Without a token, kind 7 posts an activation prompt instead of checking for updates.
            // Weak references let the context and status view be collected if the screen goes away
            // while the call is pending.
            if (token.isEmpty()) {
                TextView status = (TextView) payload;
                WeakReference<Context> ctxRef = new WeakReference<>(ctx);
                WeakReference<TextView> statusRef = new WeakReference<>(status);
                LicenseInfo.postIfActive(ctxRef, new ActivationDialogAction(statusRef,
                        "Enter the activation code for this device.", 1));
            } else {
                WeakReference<Context> ctxRef = new WeakReference<>(ctx);
                WeakReference<TextView> statusRef = new WeakReference<>((TextView) payload);
                LicenseInfo.checkForUpdate(ctxRef, statusRef);
            }
            return;
        }
        case 8: {
            ChipRowTarget chipTarget = (ChipRowTarget) owner;
            String value = (String) payload;
            // Kind 8 owner is a chip row. Index 0 sets the live category, and any other index sets
            // the movie category. For movies, removing the value from failedLoads lets a category
            // that failed before be tried again on rebuild.
            switch (chipTarget.index) {
            case 0:
                HomeScreen home = chipTarget.owner;
                home.selectedCategory = value;
                home.rebuildContent();
                return;
            default: {
                HomeScreen homeScreen = chipTarget.owner;
                homeScreen.selectedMovieCategory = value;
                homeScreen.failedLoads.remove(value);
                homeScreen.rebuildContent();
                return;
            }
            }
        }
        case 9: {
            ItemAdapter adapter = (ItemAdapter) owner;
            ArrayList channels = (ArrayList) adapter.channels;
            HomeScreen home = adapter.screen;
            SharedPreferences prefs = home.activity.getSharedPreferences("nova_mobile", Context.MODE_PRIVATE);
            prefs.edit().putString("last_live_key", ((ChannelInfo) payload).key).apply();
            home.rebuildPending = false;
            // Kind 9 clears rebuildPending and removes the queued refresh before switching
            // streams, so that refresh does not run after the switch. The adapter's channel list
            // is passed along with the tapped channel.
            home.state.mainHandler.removeCallbacks(home.refreshTask);
            home.navigator.setStreamAndPlay((ChannelInfo) payload, channels);
            return;
        }
        case 10: {
            PosterAdapter adapter = (PosterAdapter) owner;
            HomeScreen screen = adapter.screen;
            screen.rebuildPending = false;
            screen.state.mainHandler.removeCallbacks(screen.refreshTask);
            // Kind 10 does the same as kind 9 but does not store last_live_key, and it passes the
            // poster adapter's items.
            screen.navigator.setStreamAndPlay((ChannelInfo) payload, adapter.items);
            return;
        }
        case 11: {
            MovieBrowserScreen screen = (MovieBrowserScreen) owner;
            String selectedCategory = screen.state.selectedMovieCategory;
            String itemQuery = (String) payload;
            // The next render clears focus only when the tapped query differs from the selected
            // one.
            if (!itemQuery.equals(selectedCategory)) screen.pendingFocusRestore = true;
            screen.selectCategory(itemQuery);
            return;
        }
        case 12: {
            ExoPlayer player = (ExoPlayer) payload;
            PlayerHost host = (PlayerHost) owner;
            // Kind 12 seeks through the host with the flag true, then shows the controls.
            host.seekBy(player, true);
            host.showControls();
            return;
        }
        case 13: {
            SettingsPanel panel = (SettingsPanel) owner;
            TextView button = (TextView) payload;
            // Kind 13 disables and relabels the button before the lookup, so the early exit below
            // must restore both the enabled state and the label.
            button.setEnabled(false);
            button.setText("UPDATING…");
            ActionBinding binding = panel.store;
            AccountScreen account = binding.account;
            // The last service id comes from the account's SharedPreferences, and findService
            // decides whether it matches a saved service. A null result stops here with a toast.
            String lastId = ((SharedPreferences) account.store.target).getString("last_service", "");
            SavedService service = account.findService(lastId);
            if (service == null) {
                Toast.makeText(account.activity, "Connect a service first.", Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
                button.setText("↻  UPDATE PLAYLIST");
                return;
            }
            LoginScreen login = binding.login;
            login.updateRequested = true;
            login.applySavedCredentials(service);
            // updateRequested is reset here only when the saved credentials could not be decrypted,
            // as no load starts then. Otherwise it stays true.
            if (service.needsRelogin) {
                login.updateRequested = false;
            }
            return;
        }
        default: {
            MainActivity activity = (MainActivity) owner;
            MovieBrowserScreen movies = activity.movieBrowserScreen;
            // Every tab tap first clears the selected movie and hides search, so the movie browser
            // does not keep a detail or search view when another tab opens.
            movies.selectedMovie = null;
            movies.searchVisible = false;
            AppState state = activity.state;
            String tabName = (String) payload;
            switch (tabName) {
            case "Search":
                // Category 2 is reopened only when not already on page 3 in section 2, so the
                // current search view is kept.
                if (state.catalogSection != 2 || state.pageIndex != 3) activity.openCategory(2);
                MovieBrowserScreen shown = activity.movieBrowserScreen;
                shown.searchVisible = true;
                // These flags are set on the browser before render is called, so that same render
                // sees them.
                shown.pendingScrollRestore = true;
                shown.render();
                return;
            case "Home":
                activity.showSportsEvents();
                return;
            case "Favorites":
                activity.openCategory(3);
                return;
            case "Live TV":
                activity.openCategory(1);
                return;
            case "Series":
                activity.openCategory(6);
                return;
            case "Settings":
                activity.showMenu();
                return;
            // Unknown tab names clear the filter in place when already on page 3 / section 2, and
            // open category 2 otherwise.
            default:
                if (state.catalogSection == 2 && state.pageIndex == 3) {
                    movies.searchVisible = false;
                    movies.state.filterKey = "";
                    movies.render();
                } else {
                    activity.openCategory(2);
                }
            }
        }
        }
    }
}
