/*
 * Runs one of several main-activity jobs chosen by an action code: redrawing guide views,
 * recreating the activity, or a one-time startup sequence. Startup loads favorites, reads saved
 * services from JSON and turns each usable entry into a SavedService. If the data cannot be read,
 * it keeps the raw text under a backup key. It then prunes playback history tied to services that
 * no longer exist and starts background cleanup of the catalog cache. Finally it builds the login
 * layout and, when a service exists, fills in that service's credentials and posts an automatic
 * connect.
 */
package app.playback2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.AccountScreen;
import app.callback.CatalogScreen;
import app.core.TaggedHelper;
import tv.nova.player.MainActivity;

public final class RefreshTask implements Runnable {
    public final MainActivity activity;
    /**
     * Selects the job: 0 refreshes guide views, 1 recreates the activity, and any other value runs
     * startup.
     */
    public final int action;

    public RefreshTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.refreshGuideViews();
                return;
            case 1:
                this.activity.recreate();
                return;
            default:
                MainActivity mainActivity = this.activity;
                // The started flag is set before any work below, so a second posting of this task
                // returns here instead of reloading services and connecting twice. A finishing
                // activity is skipped entirely.
                if (mainActivity.state.started || mainActivity.isFinishing()) {
                    return;
                }
                mainActivity.state.started = true;
                mainActivity.licenseChecker.shown = false;
                CatalogScreen catalogScreen = mainActivity.catalogScreen;
                // Favorites from the library preferences are added to the set AppState already
                // holds rather than replacing it. An absent key contributes nothing.
                SharedPreferences libraryPrefs = ((MainActivity) catalogScreen.owner).getSharedPreferences("nova_library", Context.MODE_PRIVATE);
                ((AppState) catalogScreen.state).favorites.addAll(libraryPrefs.getStringSet("favorites", new HashSet()));
                AccountScreen accountScreen = mainActivity.accountScreen;
                Context context = accountScreen.activity;
                accountScreen.servicePrefs = context.getSharedPreferences("nova_services", Context.MODE_PRIVATE);
                // Services are read from the preferences held by this helper as its target, which
                // is a separate object from the servicePrefs opened just above.
                accountScreen.store = new TaggedHelper(context, 26);
                ArrayList<SavedService> services = accountScreen.services;
                // The list is cleared first, so rerunning startup on the same screen cannot keep
                // entries from an earlier load.
                services.clear();
                TaggedHelper store = accountScreen.store;
                ArrayList loaded = new ArrayList();
                SharedPreferences storePrefs = (SharedPreferences) store.target;
                String servicesJson = storePrefs.getString("services", "[]");
                // Set when any stored value still lacks the encrypted prefix. The rebuilt list is
                // written back only then.
                boolean needsResave = false;
                try {
                    JSONArray array = new JSONArray(servicesJson);
                    for (int index = 0; index < array.length(); index++) {
                        // Array items that are not objects are skipped rather than failing the
                        // whole load.
                        JSONObject entry = array.optJSONObject(index);
                        if (entry != null) {
                            String rawServer = entry.optString("server", "");
                            String rawUsername = entry.optString("username", "");
                            String rawPassword = entry.optString("password", "");
                            // Migration is checked only on Android M (API 23) and later, so older
                            // devices never set needsResave.
                            boolean secureStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                            if (secureStorage) {
                                // plain values are saved again in encrypted form
                                if (!rawServer.isEmpty() && !rawServer.startsWith("enc1:")) {
                                    needsResave = true;
                                }
                                if (!rawUsername.isEmpty() && !rawUsername.startsWith("enc1:")) {
                                    needsResave = true;
                                }
                                if (!rawPassword.isEmpty() && !rawPassword.startsWith("enc1:")) {
                                    needsResave = true;
                                }
                            }
                            String server = IptvUtils.decryptValue(rawServer);
                            String username = IptvUtils.decryptValue(rawUsername);
                            String password = IptvUtils.decryptValue(rawPassword);
                            // values that can no longer be decrypted require a new login
                            boolean needsRelogin = server == null || username == null || password == null;
                            // Each null becomes an empty string so the isEmpty checks and key
                            // building below work. The entry is still kept, but it is flagged for
                            // relogin.
                            if (needsRelogin) {
                                if (server == null) {
                                    server = "";
                                }
                                if (username == null) {
                                    username = "";
                                }
                                if (password == null) {
                                    password = "";
                                }
                            }
                            // A missing type counts as xtream, so only an explicit m3u value
                            // selects playlist mode.
                            boolean isM3u = "m3u".equals(entry.optString("type", "xtream"));
                            // Entries without a server are dropped unless they need relogin. For
                            // xtream entries that decrypt cleanly, an empty username or password
                            // also drops the entry. M3u entries need only a server.
                            if (!server.isEmpty() || needsRelogin) {
                                if ((isM3u || needsRelogin || !username.isEmpty()) && (isM3u || needsRelogin || !password.isEmpty())) {
                                    // The key is chosen by the decrypted server, not by
                                    // needsRelogin. With an empty server the key is relogin: plus
                                    // the hex hash of the raw stored server and username, so it
                                    // stays the same across launches. Otherwise m3u keys combine
                                    // "m3u" with the server, and xtream keys combine the server
                                    // and username.
                                    String key = server.isEmpty() ? "relogin:" + Integer.toHexString((rawServer + rawUsername).hashCode()) : isM3u ? TaggedHelper.buildCacheKey("m3u", server) : TaggedHelper.buildCacheKey(server, username);
                                    // An m3u selection saved in the older m3u|server form is
                                    // rewritten to the new key, so the later findService lookup
                                    // can match it.
                                    if (isM3u && storePrefs.getString("last_service", "").equals("m3u|" + server)) {
                                        storePrefs.edit().putString("last_service", key).apply();
                                    }
                                    boolean allowInsecureHttp = entry.optBoolean("allowInsecureHttp", false);
                                    if (needsRelogin) {
                                        // Relogin entries carry empty credentials plus the raw
                                        // stored strings, with the relogin flag set.
                                        loaded.add(new SavedService(key, "", "", "", isM3u, allowInsecureHttp, true, rawServer, rawUsername, rawPassword));
                                    } else if (isM3u) {
                                        loaded.add(new SavedService(key, server, "", "", true, allowInsecureHttp, false, null, null, null));
                                    } else {
                                        loaded.add(new SavedService(key, server, username, password, false, allowInsecureHttp, false, null, null, null));
                                    }
                                }
                            }
                        }
                    }
                    // Written back only after the whole array has parsed, and with the list
                    // already decrypted.
                    if (needsResave) {
                        store.saveServices(loaded);
                    }
                } catch (Exception e) {
                    // Any exception, including malformed JSON or a failure while saving, keeps the
                    // unparsed text under services_backup and discards partial results. Startup
                    // then continues with no services.
                    storePrefs.edit().putString("services_backup", servicesJson).apply();
                    loaded.clear();
                }
                services.addAll(loaded);
                // The warning appears on every launch for as long as servicePrefs holds a backup
                // key.
                if (accountScreen.servicePrefs.contains("services_backup")) {
                    Toast.makeText(context, "Saved services could not be read. A recovery copy was kept.", Toast.LENGTH_LONG).show();
                }
                HashSet serviceIds = new HashSet();
                for (SavedService serviceEntry : services) {
                    serviceIds.add(serviceEntry.id);
                }
                PlayerHost playerHost = mainActivity.playerHost;
                // Each startup run replaces any earlier history store with a fresh one.
                playerHost.positionStore = new HistoryStore(playerHost.activity.getSharedPreferences("nova_history", Context.MODE_PRIVATE));
                Iterator it = playerHost.positionStore.entries.iterator();
                boolean historyChanged = false;
                while (it.hasNext()) {
                    HistoryEntry historyEntry = (HistoryEntry) it.next();
                    // History entries with an empty service id are always kept. Others are removed
                    // once their service no longer exists.
                    if (!historyEntry.source.isEmpty() && !serviceIds.contains(historyEntry.source)) {
                        it.remove();
                        historyChanged = true;
                    }
                }
                // The history is saved only when at least one entry was removed, which avoids a
                // write on every launch.
                if (historyChanged) {
                    playerHost.positionStore.save();
                }
                File catalogCacheDir = new File(mainActivity.getCacheDir(), "catalogs");
                if (catalogCacheDir.exists()) {
                    // Cleanup runs on its own thread so that directory work does not block
                    // startup. Nothing is started when the directory is absent.
                    new Thread(new FileTask(catalogCacheDir, 1), "nova-cleanup").start();
                }
                // With no services, the login form is shown empty and no connection is attempted.
                if (services.isEmpty()) {
                    mainActivity.liveChannelScreen.refresh();
                    mainActivity.loginScreen.buildLoginLayout();
                    return;
                }
                SavedService lastEntry = null;
                if (!services.isEmpty()) {
                    // The remembered service id is looked up first. If it matches nothing, the
                    // last loaded entry is used; for example, with three services and a stale id,
                    // the third is chosen.
                    String lastService = ((SharedPreferences) accountScreen.store.target).getString("last_service", "");
                    lastEntry = accountScreen.findService(lastService);
                    if (lastEntry == null) {
                        lastEntry = services.get(services.size() - 1);
                    }
                }
                mainActivity.liveChannelScreen.refresh();
                mainActivity.loginScreen.buildLoginLayout();
                if (lastEntry != null) {
                    LoginScreen controller = mainActivity.loginScreen;
                    controller.fillFields(lastEntry);
                    controller.setM3uMode(lastEntry.isM3u);
                    // The controller stores the chosen entry and a pending flag before the loading
                    // state is shown and the deferred connect is posted.
                    controller.hasPendingCredentials = true;
                    controller.savedCredentials = lastEntry;
                    controller.showLoading();
                    // Posted to the connect button, so it runs on the UI thread after this startup
                    // has returned.
                    controller.connectButton.post(new DeferredAction(controller, 7));
                }
                return;
        }
    }
}
