package app.core;

import app.account.AccountScreen;
import app.callback.MultiRoleAdapter;
import app.playback2.SavedService;
import app.playback2.CachedStatus;
import app.playback2.AppState;
import app.playback2.ChannelInfo;
import app.playback2.DeferredAction;
import app.playback2.GuideLoader;
import app.playback2.HomeScreen;
import app.playback2.IptvUtils;
import app.playback2.LicenseException;
import app.playback2.LicenseInfo;
import app.playback2.LicenseScreen;
import app.playback2.LoadProgress;
import app.playback2.LoginScreen;
import app.playback2.MovieBrowserScreen;
import app.playback2.MoviesLoadRunner;
import app.playback2.Palette;

import media.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.AudioSink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.nova.player.MainActivity;

/**
 * The meaning of the four untyped fields depends on kind, and each case casts them to the types it
 * expects, so a mismatched construction fails only when run.
 */
public final class ActionTask
implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ActionTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AudioTrack audioTrack = (AudioTrack) this.first;
                AudioSink.Listener listener = (AudioSink.Listener) this.second;
                Handler handler = (Handler) this.third;
                AudioSink.AudioTrackConfig config = (AudioSink.AudioTrackConfig) this.fourth;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // The listener is notified only while the handler's looper thread is still
                    // alive.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new PlayerTaskRunnable(listener, config, 1));
                    }
                    // The shared release executor is shut down once the last pending release finishes.
                    synchronized (DefaultAudioSink.releaseExecutorLock) {
                        // Every scheduled release must have incremented pendingReleaseCount under this lock;
                        // a count that goes below zero never reaches zero again, and the executor
                        // is then never shut down.
                        if (--DefaultAudioSink.pendingReleaseCount == 0) {
                            DefaultAudioSink.releaseExecutor.shutdown();
                            DefaultAudioSink.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            // Background license check: it reports to the UI only when the server rejects the
            // license, and network or parse errors leave the stored license untouched.
            case 1: {
                Context context = (Context) this.first;
                String token = (String) this.second;
                try {
                    JSONObject jSONObject = LicenseInfo.requestJson(context, "/v1/license", "GET", null, token);
                    // The result applies only if the stored token still matches the one this check
                    // started with; a token change in between discards it.
                    if (LicenseInfo.getToken(context).equals(token)) {
                        if (!jSONObject.optBoolean("licenseValid", false)) {
                            throw new LicenseException("This license is no longer active.");
                        }
                        LicenseInfo.saveLicenseMetadata(context, LicenseInfo.parseExpiresAt(jSONObject),
                                jSONObject.optString("licenseCode", ""),
                                jSONObject.optLong("_server_time", 0L));
                    }
                } catch (LicenseException licenseException) {
                    if (LicenseInfo.getToken(context).equals(token)) {
                        LicenseInfo.clearLicense(context);
                        String message = LicenseInfo.describeError(licenseException, "This license is no longer active.");
                        LicenseInfo.postToActivity((WeakReference) this.third, (MultiRoleAdapter) this.fourth, false, message);
                    }
                } catch (Exception exception) {
                }
                return;
            }
            case 2: {
                Context context = (Context) this.first;
                String token = (String) this.second;
                WeakReference weakReference = (WeakReference) this.third;
                MultiRoleAdapter licenseDialog = (MultiRoleAdapter) this.fourth;
                // Stays true unless an offline fallback finds the last successful check too old.
                boolean stillValid = true;
                try {
                    JSONObject jSONObject = LicenseInfo.requestJson(context, "/v1/license", "GET", null, token);
                    if (LicenseInfo.getToken(context).equals(token)) {
                        if (!jSONObject.optBoolean("licenseValid", false)) {
                            throw new LicenseException("This license is no longer active.");
                        }
                        LicenseInfo.saveLicenseMetadata(context, LicenseInfo.parseExpiresAt(jSONObject),
                                jSONObject.optString("licenseCode", ""),
                                jSONObject.optLong("_server_time", 0L));
                        LicenseInfo.postToActivity(weakReference, licenseDialog, true, "");
                    }
                } catch (LicenseException licenseException) {
                    if (LicenseInfo.getToken(context).equals(token)) {
                        LicenseInfo.clearLicense(context);
                        LicenseInfo.postToActivity(weakReference, licenseDialog, false,
                                LicenseInfo.describeError(licenseException, "This license is no longer active."));
                    }
                } catch (Exception exception) {
                    if (LicenseInfo.getToken(context).equals(token)) {
                        // Stored elapsedRealtime of the last success, where 0 means none.
                        // elapsedRealtime restarts at boot, so a value ahead of the clock means a
                        // reboot and counts as expired. 604800000 = 7 × 86,400,000 ms.
                        long verifiedAt = context.getSharedPreferences("nova_update", 0).getLong("license_verified_elapsed", 0L);
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // The last successful check stays valid for seven days of uptime.
                        if (verifiedAt <= 0L || elapsedRealtime < verifiedAt || elapsedRealtime - verifiedAt > 604800000L) {
                            stillValid = false;
                        }
                        LicenseInfo.postToActivity(weakReference, licenseDialog, stillValid,
                                stillValid
                                ? "License verification is unavailable. Continuing with the last successful check."
                                : "Could not verify this license. Connect to the internet and retry.");
                    }
                }
                return;
            }
            case 3: {
                LoginScreen loginScreen = (LoginScreen) this.first;
                LoadProgress fs = loginScreen.pendingSchedule;
                // Acts only if this task's schedule is still the pending one; a newer or cleared
                // schedule makes it a no-op.
                if ((LoadProgress) this.second == fs) {
                    String string10 = (String) this.fourth;
                    loginScreen.connectM3u((String) this.third, string10, true);
                }
                return;
            }
            case 4: {
                LicenseScreen loginScreen = (LicenseScreen) this.first;
                boolean validCode = IptvUtils.isCompleteCode(loginScreen.licenseInput.getText());
                // Busy while a request is in flight or the cooldown has not yet passed.
                boolean busy = loginScreen.requesting || System.currentTimeMillis() < loginScreen.cooldownUntil;
                boolean enabled = validCode && !busy;
                loginScreen.setButtonState((TextView) this.second, true, enabled);
                loginScreen.setButtonState((TextView) this.third, !validCode, !busy);
                // 8 is View.GONE and 0 is View.VISIBLE, so the fourth view is hidden while the
                // input is empty.
                int visibility = loginScreen.licenseInput.getText().length() <= 0 ? 8 : 0;
                ((TextView) this.fourth).setVisibility(visibility);
                return;
            }
            case 5: {
                String baseUrl = (String) this.second;
                String username = (String) this.third;
                String password = (String) this.fourth;
                HomeScreen homeScreen = (HomeScreen) this.first;
                Activity activity = homeScreen.activity;
                // Both success and failure are handed back through runOnUiThread, so screen state
                // changes only on the UI thread.
                try {
                    LinkedHashMap linkedHashMap = IptvUtils.loadVodCategories(activity, baseUrl, username, password);
                    LinkedHashMap labelled = AppState.invertLabels(linkedHashMap);
                    activity.runOnUiThread(new PlayerTaskRunnable(homeScreen, labelled, 11));
                } catch (Exception exception) {
                    activity.runOnUiThread(new MoviesLoadRunner(homeScreen, 0));
                }
                return;
            }
            case 6: {
                HomeScreen homeScreen = (HomeScreen) this.first;
                // A result for an outdated cacheKey is ignored. Otherwise the category leaves
                // pendingLoads either way, and a null list records a failure instead of a cache
                // entry.
                if (((String) this.second).equals(homeScreen.cacheKey)) {
                    String category = (String) this.third;
                    homeScreen.pendingLoads.remove(category);
                    ArrayList movies = (ArrayList) this.fourth;
                    if (movies == null) {
                        homeScreen.failedLoads.add(category);
                    } else {
                        homeScreen.movieCache.put(category, movies);
                    }
                    // Rebuilds only if a rebuild is pending and the user is still on tab 3 viewing
                    // this category.
                    if (homeScreen.rebuildPending && homeScreen.selectedTab == 3 && category.equals(homeScreen.selectedMovieCategory)) {
                        homeScreen.rebuildContent();
                    }
                }
                return;
            }
            case 7: {
                String baseUrl = (String) this.second;
                String username = (String) this.third;
                String password = (String) this.fourth;
                MovieBrowserScreen browserScreen = (MovieBrowserScreen) this.first;
                Activity activity = browserScreen.activity;
                try {
                    LinkedHashMap linkedHashMap = IptvUtils.loadVodCategories(activity, baseUrl, username, password);
                    LinkedHashMap labelled = AppState.invertLabels(linkedHashMap);
                    activity.runOnUiThread(new PlayerTaskRunnable(browserScreen, labelled, 13));
                } catch (Exception exception) {
                    Log.w("NovaMovies", "Could not load movie categories", exception);
                    activity.runOnUiThread(new DeferredAction(browserScreen, 11));
                }
                return;
            }
            case 8: {
                MovieBrowserScreen browserScreen = (MovieBrowserScreen) this.first;
                ImageView imageView = browserScreen.posterView;
                ImageView target = (ImageView) this.second;
                // The result is applied only while posterView is still this ImageView; otherwise
                // it belongs to a replaced view and is dropped.
                if (imageView == target) {
                    LruCache cache = browserScreen.detailsCache;
                    ChannelInfo channelInfo = (ChannelInfo) this.third;
                    String description = MovieBrowserScreen.optFirstString((JSONObject) cache.get(channelInfo.key), "plot", "description");
                    ((TextView) this.fourth).setText(description);
                    String posterUrl = browserScreen.posterUrl(channelInfo);
                    if (posterUrl != null && !posterUrl.isEmpty()) {
                        IptvUtils.loadImage(browserScreen.activity, target, posterUrl);
                    }
                }
                return;
            }
            case 9: {
                ((MovieBrowserScreen) this.first).detailsCache.put(((ChannelInfo) this.second).key, (JSONObject) this.third);
                ((Runnable) this.fourth).run();
                return;
            }
            default: {
                // If the fetch fails or user_info is missing, the status stays "Could not check
                // this account" in the secondary colour and is not expired.
                SavedService service = (SavedService) this.second;
                AccountScreen accountScreen = (AccountScreen) this.first;
                Activity activity = (MainActivity) accountScreen.activity;
                String statusText = "Could not check this account";
                int color = Palette.textSecondary;
                boolean expired = false;
                try {
                    JSONObject userInfo = IptvUtils.fetchAccountInfo(service.server, service.username, service.password).optJSONObject("user_info");
                    if (userInfo != null) {
                        String status = userInfo.optString("status", "");
                        long expiry = IptvUtils.parseExpiry(userInfo.optString("exp_date", ""));
                        int auth = userInfo.optInt("auth", 1);
                        MainActivity mainActivity = (MainActivity) accountScreen.activity;
                        // Active needs auth 1 (a missing auth counts as 1), a status other than
                        // expired, banned or disabled in any case, and either no expiry or one not
                        // yet past.
                        if (auth == 1 && !"expired".equalsIgnoreCase(status) && !"banned".equalsIgnoreCase(status)
                                && !"disabled".equalsIgnoreCase(status)
                                && (expiry <= 0L || IptvUtils.toMillis(expiry) >= System.currentTimeMillis())) {
                            if (expiry > 0L) {
                                statusText = "Active \u00b7 expires "
                                        + DateFormat.getMediumDateFormat(mainActivity).format(new Date(IptvUtils.toMillis(expiry)));
                            } else if (status.isEmpty()) {
                                statusText = "Active";
                            } else {
                                statusText = status;
                            }
                            color = Palette.accent;
                        } else {
                            // If date formatting throws, the text and colour keep their defaults,
                            // but the account is still marked expired.
                            try {
                                statusText = expiry > 0L
                                        ? "Expired \u00b7 "
                                        + DateFormat.getMediumDateFormat(mainActivity).format(new Date(IptvUtils.toMillis(expiry))) : "Expired";
                                color = Color.rgb(255, 155, 150);
                            } catch (Exception exception) {
                            }
                            expired = true;
                        }
                    }
                } catch (Exception exception) {
                }
                // The result is cached with its timestamp, even after a failure, before the UI
                // update is posted.
                ConcurrentHashMap statusCache = (ConcurrentHashMap) accountScreen.statusCache;
                CachedStatus cachedStatus = new CachedStatus(statusText, color, expired, System.currentTimeMillis());
                statusCache.put(service.id, cachedStatus);
                activity.runOnUiThread(new GuideLoader(accountScreen, (TextView) this.third, statusText, color, (TextView) this.fourth, expired));
                return;
            }
        }
    }
}
