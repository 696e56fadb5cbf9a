package app.account;

import android.content.SharedPreferences;

import app.core.ActionBinding;
import app.core.TaggedHelper;
import app.playback2.SavedService;
import app.playback2.CachedStatus;
import app.playback2.AppState;
import app.playback2.SettingsPanel;
import app.playback2.LoginScreen;
import app.playback2.PlayerHost;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import tv.nova.player.MainActivity;

/**
 * The saved services (filled by the start-up task from "nova_services") and the settings page
 * that lists them.
 */
public final class AccountScreen {
    public final MainActivity activity;
    public final AppState appState;
    public final PlayerHost playback;
    public SharedPreferences servicePrefs;
    // Holds the "nova_services" preferences as its target and saves the service list
    public TaggedHelper store;
    public final ArrayList<SavedService> services = new ArrayList<>();
    // Account status checks by service id, with the time they were made
    public final ConcurrentHashMap<String, CachedStatus> statusCache = new ConcurrentHashMap<>();

    public AccountScreen(MainActivity activity, AppState appState, PlayerHost playback) {
        this.activity = activity;
        this.appState = appState;
        this.playback = playback;
    }

    public final SavedService findService(String id) {
        for (SavedService entry : services) {
            if (entry.id.equals(id)) return entry;
        }
        return null;
    }

    // Shows the settings page; Back returns to the page it was opened from
    public final void open(LoginScreen login) {
        playback.releasePlayer();
        if (appState.pageIndex != 4) appState.returnPage = appState.pageIndex;
        appState.pageIndex = 4;
        activity.setContentView(new SettingsPanel(activity, new ActionBinding(this, login)).buildPanel());
    }
}
