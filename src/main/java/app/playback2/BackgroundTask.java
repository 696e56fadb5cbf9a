/*
 * Runs one of five jobs picked by mode, using five untyped slots whose meaning changes per mode.
 * Mode 0 activates a license, mode 1 applies a freshly parsed M3U playlist to the login screen,
 * mode 2 logs in to an Xtream service with parallel category and channel preloading, mode 3 loads
 * live channels for a list of categories, and any other mode fills a movie detail panel. Each
 * branch casts its slots to fixed types, so a wrong object throws ClassCastException. Modes 0, 2
 * and 3 return results through postToActivity or runOnUiThread, while mode 1 and the default
 * branch touch views directly and must run on the UI thread.
 */
package app.playback2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import tv.nova.player.MainActivity;

import app.account.AccountScreen;
import app.core.PlayerTaskRunnable;
import app.core.TaggedHelper;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 3 pick specific jobs, and every other value falls to the
     * movie-details branch.
     */
    public final int mode;
    /**
     * primary is the context or owning screen in every branch; the other four slots are cast per
     * branch where run reads them.
     */
    public final Object primary;
    public final Object text;
    public final Object secondary;
    public final Object extra;
    public final Object tail;

    /**
     * Keeps the slots in declared order; the second constructor takes extra before text.
     */
    public BackgroundTask(Object primary, Object text, Object secondary, Object extra, Object tail, int mode) {
        this.mode = mode;
        this.primary = primary;
        this.text = text;
        this.secondary = secondary;
        this.extra = extra;
        this.tail = tail;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Context appContext = (Context) primary;
                String licenseCode = (String) text;
                String endpoint = (String) secondary;
                WeakReference activityRef = (WeakReference) extra;
                ResultCallback accountListener = (ResultCallback) tail;
                // Cleared before the request, so a status code stored by an earlier failed attempt
                // does not carry over; only an HttpStatusException sets it again below.
                LicenseInfo.pendingChecks = 0;

                try {
                    JSONObject request = new JSONObject();
                    request.put("deviceId", LicenseInfo.getDeviceId(appContext));
                    String model = Build.MODEL;
                    request.put("deviceName", model == null ? "" : model);
                    // A null code leaves "code" out of the request; the label fallback and the
                    // trial flag below cover that case.
                    if (licenseCode != null) request.put("code", licenseCode.trim());

                    JSONObject result = LicenseInfo.requestJson(appContext,
                            endpoint, "POST", request.toString(), null);
                    String token = result.optString("token", "").trim();
                    // An empty or missing token counts as a refusal; throwing here routes it to
                    // the generic catch, so the user sees describeError's text instead of a
                    // success message.
                    if (token.isEmpty()) {
                        throw new Exception("The license service did not approve this device.");
                    }
                    // The label prefers the server's licenseCode; otherwise it is the trimmed code
                    // that was sent, or the trial label when no code was sent.
                    String activeLabel = result.optString("licenseCode",
                            licenseCode == null ? "Free 1-day trial" : licenseCode.trim());
                    // _server_time becomes 0 when the reply lacks it; saveLicense decides what 0
                    // means.
                    LicenseInfo.saveLicense(appContext, token, LicenseInfo.parseExpiresAt(result),
                            activeLabel, result.optLong("_server_time", 0L));
                    String msg = result.optBoolean("trial", false)
                            ? "Your 1-day free trial is active."
                            : "License activated.";
                    // The outcome goes back through postToActivity and the weak activity reference
                    // rather than touching views here.
                    LicenseInfo.postToActivity(activityRef, accountListener, true, msg);
                } catch (HttpStatusException e) {
                    // The HTTP status is kept in pendingChecks; the "Too many attempts." fallback
                    // text is used only for HTTP failures.
                    LicenseInfo.pendingChecks = e.statusCode;
                    LicenseInfo.postToActivity(activityRef, accountListener, false,
                            LicenseInfo.describeError(e, "Too many attempts."));
                } catch (Exception e) {
                    LicenseInfo.postToActivity(activityRef, accountListener, false,
                            LicenseInfo.describeError(e, "Could not activate this license."));
                }
                return;
            }
            case 1: {
                LoginScreen screen = (LoginScreen) primary;
                LoadProgress current = screen.pendingSchedule;
                // Applies the playlist only if this task's progress object is still the screen's
                // pending one; once pendingSchedule has moved on, a stale result is dropped
                // without touching any state.
                if (extra == current) {
                    screen.cancelPending();
                    AppState state = screen.appState;
                    state.liveChannelsByCategory.clear();
                    state.moviesByCategory.clear();
                    AccountScreen accountScreen = screen.accountScreen;
                    TaggedHelper store = accountScreen.store;
                    ArrayList services = accountScreen.services;
                    String url = (String) text;
                    // Id derived from the URL; removing any saved service with the same id first
                    // means re-adding a playlist replaces its entry instead of duplicating it.
                    String serviceId = TaggedHelper.buildCacheKey("m3u", url);
                    TaggedHelper.removeByKey(serviceId, services);
                    services.add(new SavedService(serviceId, url, "", "", true, true, false, null, null, null));
                    // A failed save only shows a warning; the playlist is still applied for this
                    // session.
                    if (!store.saveServices(services)) {
                        Toast.makeText(accountScreen.activity,
                                "Could not securely save this playlist. Please try again.", Toast.LENGTH_LONG).show();
                    }
                    // Same key as serviceId, stored as the last-used service, with "" written if
                    // the key is null.
                    String lastId = TaggedHelper.buildCacheKey("m3u", url);
                    ((SharedPreferences) store.target).edit()
                            .putString("last_service", lastId == null ? "" : lastId).apply();
                    // Switching to M3U mode clears the Xtream server and credentials, so later
                    // code cannot mix them with the playlist.
                    state.isM3u = true;
                    // The stored playlist URL comes from secondary, while the saved-service key
                    // above was built from text.
                    state.playlistUrl = (String) secondary;
                    state.server = null;
                    state.username = null;
                    state.password = null;
                    ArrayList stateChannels = state.channels;
                    stateChannels.clear();
                    state.liveCategoryIdByLabel.clear();
                    state.liveCategoryIds.clear();
                    state.liveChannelsByCategory.clear();
                    state.filterKey = "";
                    List channels = (List) tail;
                    stateChannels.addAll(channels);
                    state.visibleChannels.clear();
                    state.movieCategoryIds.clear();
                    state.movieCategoriesFetched = true;
                    state.moviesLoading = false;
                    // The movie side is marked fetched and idle with this message, so no movie
                    // loading is attempted for an M3U playlist.
                    state.moviesMessage = "This M3U playlist does not include an Xtream movie catalog.";
                    state.moviePage = 1;
                    state.selectedLiveCategory = "";
                    state.selectedMovieCategory = "";
                    state.currentChannel = null;
                    state.guide.reset();
                    MainActivity activity = screen.activity;
                    LiveChannelScreen browser = activity.liveChannelScreen;
                    browser.cachedItems.clear();
                    browser.loading = false;
                    browser.refresh();
                    // Passes a copy, so the screen's list is a separate object from
                    // state.channels, which holds the same items.
                    screen.loadChannels(new ArrayList<>(channels));
                    activity.showSportsEvents();
                    // %,d with Locale.US groups thousands, so 12345 channels show as "12,345
                    // channels".
                    screen.showPlaylistUpdatedToast(String.format(Locale.US, "%,d channels", channels.size()));
                }
                return;
            }
            case 2: {
                // Slots here: text is the host, secondary the username, extra the password, and
                // tail the progress tracker.
                String host = (String) this.text;
                String username = (String) this.secondary;
                String password = (String) this.extra;
                LoadProgress progress = (LoadProgress) this.tail;
                LoginScreen screen = (LoginScreen) primary;
                AppState state = screen.appState;
                MainActivity activity = screen.activity;
                try {
                    JSONObject authInfo;
                    try {
                        authInfo = IptvUtils.fetchAccountInfo(host, username, password);
                    } catch (Exception initialError) {
                        // Retry once, over HTTPS again, when the connection itself was refused or
                        // reset: the login is never sent over plain HTTP.
                        boolean retryOnce = false;
                        // A retry is only considered for https hosts; for any other host the first
                        // error is rethrown.
                        if (host.startsWith("https://")) {
                            // Walks the cause chain: an SSLException met before any connection
                            // error ends the walk with no retry, so handshake and certificate
                            // failures are reported at once. Timeouts never trigger a retry
                            // either.
                            for (Throwable cause = initialError; cause != null; cause = cause.getCause()) {
                                if (cause instanceof SSLException) {
                                    break;
                                }
                                if (cause instanceof ConnectException
                                        || (cause instanceof SocketException
                                        && !(cause instanceof SocketTimeoutException))) {
                                    retryOnce = true;
                                    break;
                                }
                            }
                        }
                        if (!retryOnce) {
                            throw initialError;
                        }
                        // A second failure is not caught here and reaches the outer handler.
                        authInfo = IptvUtils.fetchAccountInfo(host, username, password);
                    }
                    // Progress stage 0 is marked only after authentication succeeds, and the host
                    // is recorded before the category loads start.
                    progress.markDone(0);
                    state.server = host;

                    ExecutorService executor = state.networkExecutor;
                    // The two category loads run in parallel on the shared executor while
                    // checkAccount inspects the login reply on this thread.
                    Future liveStage = executor.submit(new CategoryLoadTask(screen, host, username, password, 0));
                    Future movieStage = executor.submit(new CategoryLoadTask(screen, host, username, password, 1));
                    IptvUtils.checkAccount(authInfo, activity);
                    // Live categories are required: a failure while waiting propagates to the
                    // outer catch.
                    Map categories = (Map) LoginScreen.awaitResult(liveStage);
                    String movieCategoriesError = "Could not load movie categories. Try again from Movies.";
                    LinkedHashMap movieCategories;
                    // Movie categories are optional: a failure leaves movieCategories null and
                    // keeps the retry hint, while success clears the message to "".
                    try {
                        movieCategories = AppState.invertLabels((Map) LoginScreen.awaitResult(movieStage));
                        movieCategoriesError = "";
                    } catch (Exception movieError) {
                        movieCategories = null;
                    }
                    // Checked after both waits, so the movie future has already been consumed when
                    // this throws.
                    if (categories.isEmpty()) {
                        throw new Exception("Login succeeded, but the service returned no live categories.");
                    }
                    LinkedHashMap<String, String> liveCategories = AppState.invertLabels(categories);
                    progress.markDone(1);

                    // Channel cache size follows the heap size, halved on low-RAM devices.
                    long maxMemory = Runtime.getRuntime().maxMemory();
                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    boolean lowRamDevice = activityManager != null && activityManager.isLowRamDevice();
                    // For a 256 MiB heap: 268435456 × 0.35 / 900 gives 104391 items, halved to
                    // 52195 on a low-RAM device; the clamp below keeps the result between 5000 and
                    // 150000.
                    long budget = (long) (maxMemory * 0.35 / 900.0);
                    if (lowRamDevice) budget /= 2L;
                    int capacity = (int) Math.max(5000L, Math.min(150000L, budget));
                    ItemBudget channelCache = new ItemBudget(capacity);
                    // Builds the reverse of liveCategories, each value mapped to its key, for the
                    // channel loader.
                    LinkedHashMap<String, String> categoryNames = new LinkedHashMap<>();
                    for (Map.Entry<String, String> entry : liveCategories.entrySet()) {
                        categoryNames.put(entry.getValue(), entry.getKey());
                    }
                    Future channelStage = executor.submit(
                            new ChannelLoadTask(host, username, password, categoryNames, channelCache, progress));
                    // One deadline, 120 seconds from now on the elapsed-realtime clock, is shared
                    // by both awaitPreload calls; this clock is not moved by wall-clock changes.
                    long scheduleDeadline = SystemClock.elapsedRealtime() + 120000L;
                    Map channelsByCategory = LoginScreen.awaitPreload(channelStage, scheduleDeadline, "live channels");
                    // The movie wait passes no future, and awaitPreload decides what that yields.
                    Map moviesByCategory = LoginScreen.awaitPreload(null, scheduleDeadline, "movies");
                    // All results go to one UI-thread task, so app state and views are updated
                    // only on the UI thread.
                    activity.runOnUiThread(new ServiceReloadTask(screen, progress, host, username, password, liveCategories,
                            channelsByCategory, moviesByCategory, movieCategories, movieCategoriesError));
                } catch (Exception e) {
                    // Any failure in login or preloading ends here; an exception without a message
                    // gets the generic connection hint.
                    String message = e.getMessage() == null
                            ? "Could not connect. Check the URL and try again."
                            : e.getMessage();
                    activity.runOnUiThread(new ChannelRunnable(screen, progress, message, 1));
                }
                return;
            }
            case 3: {
                // Slots here: primary is the browser, text the server, secondary the username,
                // extra the category entries, and tail the password.
                ArrayList<Map.Entry<String, String>> categories = (ArrayList<Map.Entry<String, String>>) extra;
                LiveChannelScreen browser = (LiveChannelScreen) primary;
                ArrayList loaded = new ArrayList<>();
                String server = (String) text;
                String username = (String) secondary;
                String password = (String) tail;
                try {
                    // An empty category list means one unfiltered request, with null and "" in
                    // place of a category.
                    if (categories.isEmpty()) {
                        loaded.addAll(IptvUtils.loadLiveChannels(server, username, password, null, ""));
                    } else {
                        List<Future> futures = new ArrayList<>(categories.size());
                        // One request per category on the shared executor; the lambda passes the
                        // entry's value before its key.
                        for (Map.Entry<String, String> category : categories) {
                            String key = category.getKey();
                            String value = category.getValue();
                            futures.add(browser.state.networkExecutor.submit(
                                    () -> IptvUtils.loadLiveChannels(server, username, password, value, key)));
                        }
                        // Results are gathered in submission order, so channels keep the category
                        // order; a failing category is skipped and the others still count.
                        for (Future future : futures) {
                            try {
                                loaded.addAll((Collection) future.get());
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Delivery to the browser happens on the UI thread through PlayerTaskRunnable mode
                // 9.
                browser.activity.runOnUiThread(new PlayerTaskRunnable(browser, loaded, 9));
                return;
            }
            default: {
                MovieBrowserScreen browser = (MovieBrowserScreen) primary;
                ChannelInfo movie = (ChannelInfo) text;
                // Drops the result if another movie has been selected since this task was
                // scheduled, so a late reply cannot overwrite the current panel.
                if (browser.selectedMovie != movie) return;
                // A missing cache entry gives null info, which optFirstString and buildMetaLine
                // receive as is.
                JSONObject info = (JSONObject) browser.detailsCache.get(movie.key);
                String plot = MovieBrowserScreen.optFirstString(info, "plot", "description");
                ((TextView) secondary).setText(plot);
                String meta = MovieBrowserScreen.buildMetaLine(movie, info);
                ((TextView) extra).setText(meta);
                String poster = browser.posterUrl(movie);
                // The poster loads only for a non-empty URL; otherwise the image view keeps its
                // current content.
                if (poster != null && !poster.isEmpty()) {
                    ImageView target = (ImageView) tail;
                    IptvUtils.loadImage(browser.activity, target, poster);
                }
                return;
            }
        }
    }

    /**
     * Same slots as the first constructor, but with extra taken second and text and secondary
     * typed as String.
     */
    public BackgroundTask(Object primary, Object extra, String text, String secondary, Object tail, int mode) {
        this.mode = mode;
        this.primary = primary;
        this.extra = extra;
        this.text = text;
        this.secondary = secondary;
        this.tail = tail;
    }
}
