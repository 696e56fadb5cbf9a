/*
 * Runs on the UI thread with the results of an Xtream load. The constructor only stores those
 * results. run first drops a result whose progress object is no longer the screen's pending one.
 * It then stores the login as a saved service, marks it last used, replaces the shared AppState
 * lists, resets the live browser and passes the channels from SportsHelper.uniqueChannels to the
 * login screen. Order matters here: channels are read from state only after every list there has
 * been refilled.
 */
package app.playback2;

import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.account.AccountScreen;
import app.core.TaggedHelper;
import tv.nova.player.MainActivity;

/**
 * Finishes an Xtream login on the UI thread: saves the service, takes over the loaded lists and
 * starts the home screen and the guide. A load that is no longer the pending one is dropped.
 */
public final class ServiceReloadTask implements Runnable {
    public final LoginScreen screen;
    public final LoadProgress progress;
    public final String host;
    public final String username;
    public final String password;
    public final LinkedHashMap liveCategories;
    public final Map channelsByCategory;
    public final Map moviesByCategory;
    public final LinkedHashMap movieCategories;
    public final String movieError;

    public ServiceReloadTask(LoginScreen screen, LoadProgress progress, String host, String username, String password,
                             LinkedHashMap liveCategories, Map channelsByCategory, Map moviesByCategory,
                             LinkedHashMap movieCategories, String movieError) {
        this.screen = screen;
        this.progress = progress;
        this.host = host;
        this.username = username;
        this.password = password;
        this.liveCategories = liveCategories;
        this.channelsByCategory = channelsByCategory;
        this.moviesByCategory = moviesByCategory;
        this.movieCategories = movieCategories;
        this.movieError = movieError;
    }

    @Override
    public final void run() {
        // This is an identity comparison. A result from an older attempt returns here, before it
        // can touch any state or cancel the load that replaced it.
        if (progress != screen.pendingSchedule) return;
        screen.cancelPending();
        AppState state = screen.appState;
        AccountScreen accounts = screen.accountScreen;
        TaggedHelper store = accounts.store;
        ArrayList services = accounts.services;
        String serviceId = TaggedHelper.buildCacheKey(host, username);
        // A service logged into again keeps its stored allowInsecureHttp flag.
        SavedService saved = accounts.findService(serviceId);
        // The entry with this id is removed before the fresh one is appended. It is not an M3U
        // entry, needs no relogin and holds no encrypted strings.
        TaggedHelper.removeByKey(serviceId, services);
        services.add(new SavedService(serviceId, host, username, password, false,
                saved != null && saved.allowInsecureHttp, false, null, null, null));
        // A failed save only shows a toast. last_service and the in-memory state are still updated
        // below.
        if (!store.saveServices(services)) {
            Toast.makeText(screen.activity, "Could not securely save this login. Please try again.", Toast.LENGTH_LONG).show();
        }
        ((SharedPreferences) store.target).edit().putString("last_service", serviceId).apply();
        // Clears the M3U fields so the state describes this Xtream login only.
        state.isM3u = false;
        state.playlistUrl = null;
        state.server = host;
        state.username = username;
        state.password = password;
        state.channels.clear();
        state.liveCategoryIdByLabel.clear();
        state.liveCategoryIdByLabel.putAll(liveCategories);
        // liveCategoryIds is cleared here but not refilled by this task.
        state.liveCategoryIds.clear();
        state.liveChannelsByCategory.clear();
        state.liveChannelsByCategory.putAll(channelsByCategory);
        state.filterKey = "";
        state.visibleChannels.clear();
        state.movieCategoryIds.clear();
        // movieCategories is null when the movie load failed, and the map then stays empty.
        if (movieCategories != null) state.movieCategoryIds.putAll(movieCategories);
        state.moviesByCategory.clear();
        state.moviesByCategory.putAll(moviesByCategory);
        // A failed movie category load is tried again when Movies opens.
        state.movieCategoriesFetched = movieCategories != null;
        state.moviesLoading = false;
        state.moviesMessage = movieError;
        state.moviePage = 1;
        state.selectedLiveCategory = "";
        state.selectedMovieCategory = "";
        state.currentChannel = null;
        state.guide.reset();
        MainActivity activity = screen.activity;
        LiveChannelScreen browser = activity.liveChannelScreen;
        // The browser's cached items are dropped before refresh, so the previous service's entries
        // are gone.
        browser.cachedItems.clear();
        browser.loading = false;
        browser.refresh();
        screen.loadChannels(SportsHelper.uniqueChannels(state));
        activity.showSportsEvents();
        // Locale.US with %,d groups digits, so 1234 categories reads "1,234 categories".
        screen.showPlaylistUpdatedToast(String.format(Locale.US, "%,d categories", liveCategories.size()));
    }
}
