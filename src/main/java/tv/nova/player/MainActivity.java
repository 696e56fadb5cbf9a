/*
 * Wires one shared AppState into every screen controller and routes lifecycle, key and back events
 * to them. onCreate builds the controllers in dependency order, then gates startup on the stored
 * license: start at once, start and recheck in the background, or show the license screen while a
 * check decides. dispatchKeyEvent turns remote keys into seeks or control display around the
 * player, and onBackPressed steps back one navigation level per press using pageIndex,
 * catalogSection, the series level and overlay flags. Lifecycle callbacks save the position on
 * pause, release the player on stop, restart it on start and shut down the executors on destroy.
 * Navigation methods reset shared fields such as filterKey, currentChannel and the selected
 * categories, and increment requestCounter, before rebuilding a screen.
 */
package tv.nova.player;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.callback.CatalogScreen;
import app.callback.MultiRoleAdapter;

import app.core.ActionTask;
import app.core.PlayerTaskRunnable;

import app.activation.ItemAdapter;

import app.account.AccountScreen;

import compat.PipCompat;

import app.playback2.AppState;
import app.playback2.LiveChannelScreen;
import app.playback2.ChannelInfo;
import app.playback2.DeferredAction;
import app.playback2.DeferredActionRunnable;
import app.playback2.EventRefreshTask;
import app.playback2.FlagClickListener;
import app.playback2.FocusChangeHandler;
import app.playback2.HomeScreen;
import app.playback2.IptvUtils;
import app.playback2.LicenseScreen;
import app.playback2.LicenseInfo;
import app.playback2.LivePlaybackController;
import app.playback2.LoginScreen;
import app.playback2.MovieBrowserScreen;
import app.playback2.Palette;
import app.playback2.PlayerHost;
import app.playback2.PlayerOverlay;
import app.playback2.SeriesCategoryLoader;
import app.playback2.RefreshTask;
import app.playback2.ListScreen;
import app.playback2.TitleMatcher;
import app.playback2.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * The screen fields are assigned only in onCreate, and most methods dereference them without null
 * checks, so no method here may run before onCreate.
 */
public class MainActivity extends Activity {

    /**
     * Passed to all ten controller constructors in onCreate, so every screen reads and writes the
     * same navigation and playback fields.
     */
    public final AppState state = new AppState();
    public CatalogScreen catalogScreen;
    public ListScreen seriesScreen;
    public HomeScreen homeScreen;
    public MovieBrowserScreen movieBrowserScreen;
    public LoginScreen loginScreen;
    public PlayerHost playerHost;
    public PlayerOverlay playerOverlay;
    public AccountScreen accountScreen;
    public LiveChannelScreen liveChannelScreen;
    public LicenseScreen licenseChecker;

    /**
     * Depth first: children go before their directory, because File.delete fails on a non-empty
     * directory. listFiles returns null for a plain file or an unreadable directory, so then only
     * the file itself is deleted. The boolean result of delete is dropped, so failures pass
     * silently.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Appends the label and then the field to parent, so repeated calls stack fields top to
     * bottom. The label gets a 6 dp top margin and the field a 3 dp top margin under its label.
     * Views are built with the login screen's activity, so loginScreen must already be set.
     */
    public final void addField(LinearLayout parent, String labelText, EditText field) {
        TextView label = IptvUtils.createTextView(this.loginScreen.activity, labelText, 11, Palette.textSecondary, true);
        // Each field is full width and 42 dp tall, with its label 6 dp above it.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = IptvUtils.dpToPx(this.loginScreen.activity, 6.0F);
        parent.addView(label, labelParams);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                IptvUtils.dpToPx(this.loginScreen.activity, 42.0F));
        fieldParams.topMargin = IptvUtils.dpToPx(this.loginScreen.activity, 3.0F);
        parent.addView(field, fieldParams);
    }

    /**
     * Returns a centred, focusable and clickable text view so it can be reached with a remote. The
     * focus handler gets the login screen with code 0 and the click listener gets isWide, so what
     * a press does is decided there. The caller must still add the view to a layout.
     */
    public final TextView createButton(String text, boolean isWide) {
        TextView button = IptvUtils.createTextView(this.loginScreen.activity, text, 12, Palette.textPrimary, true);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnFocusChangeListener(new FocusChangeHandler(this.loginScreen, 0));
        button.setOnClickListener(new FlagClickListener(this.loginScreen, isWide));
        return button;
    }

    /**
     * The live channel screen is always refreshed. The home adapter is notified only when a home
     * screen exists, rebuildPending is set and an adapter is attached.
     */
    public final void refreshGuideViews() {
        liveChannelScreen.refresh();
        HomeScreen homeScreen = this.homeScreen;
        if (homeScreen != null && homeScreen.rebuildPending) {
            ItemAdapter itemAdapter = homeScreen.adapter;
            if (itemAdapter != null) {
                itemAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Works in three passes before normal dispatch. In fullscreen with an on-demand channel
        // and a player, seek keys are consumed. In fullscreen any key-down shows the controls,
        // except D-pad down, which hides them at once. Outside fullscreen a key-down while the
        // player view has focus shows the controls. Only the seek keys and D-pad down are
        // consumed; every other key still reaches super.
        PlayerHost controller = this.playerHost;
        int keyCode;
        boolean isFastForward;
        boolean isArrowSeek;
        boolean isRewind;
        if (controller.fullscreen) {
            AppState browser = controller.host;
            if (browser.currentChannel != null && PlayerHost.isOnDemand(browser.currentChannel)) {
                LivePlaybackController livePlayback = controller.livePlayback;
                if (livePlayback.player != null && event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {
                    keyCode = event.getKeyCode();
                    // Right arrow counts as forward and left as backward.
                    isFastForward = keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                    isRewind = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
                    boolean isArrowKey = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
                    // Left/right only seek while the player controls are not fully shown
                    if (isArrowKey) {
                        PlayerView playerView = browser.playerView;
                        if (playerView != null) {
                            isArrowSeek = !playerView.isControllerFullyVisible();
                        } else {
                            isArrowSeek = true;
                        }
                    } else {
                        isArrowSeek = false;
                    }
                    if (isFastForward || isRewind || isArrowSeek) {
                        // Only the first down event seeks, so holding a key does not repeat seeks.
                        // Up and repeat events for these keys are still consumed, so the view tree
                        // does not also move focus with them.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                            // For example KEYCODE_DPAD_LEFT and MEDIA_REWIND both give isForward
                            // false and seek backward.
                            boolean isForward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || isFastForward;
                            controller.seekBy(livePlayback.player, isForward);
                            controller.showControls();
                        }
                        return true;
                    }
                }
            }
        }
        if (controller.fullscreen && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                Handler handler = controller.handler;
                DeferredActionRunnable runnable = controller.hideControlsRunnable;
                // The pending hideControlsRunnable is taken off the handler and run right now, so
                // it runs once immediately instead of again later.
                handler.removeCallbacks(runnable);
                runnable.run();
                return true;
            }
            controller.showControls();
            AppState browser = controller.host;
            View playerView = browser.playerView;
            // Focus moves to the back button only when the player view itself holds focus or
            // nothing inside it does, so a control the user already focused keeps its focus.
            if (playerView != null && (playerView.findFocus() == browser.playerView || browser.playerView.findFocus() == null)) {
                View button = browser.playerView.findViewById(R.id.btn_back);
                if (button != null) {
                    button.requestFocus();
                }
            }
        }
        if (!controller.fullscreen && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppState browser = controller.host;
            View playerView = browser.playerView;
            if (playerView != null && playerView.hasFocus() && browser.currentChannel != null) {
                // Recorded before showControls runs, so the decision uses the focus as it was when
                // the key arrived.
                boolean focusOnPlayer = browser.playerView.findFocus() == browser.playerView;
                controller.showControls();
                if (focusOnPlayer) {
                    View button = browser.playerView.findViewById(R.id.btn_back);
                    if (button != null) {
                        button.requestFocus();
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void reloadScreen() {
        this.catalogScreen.buildScreen();
    }

    /**
     * 1 rebuilds the login layout, 2 shows the sports page, 3 rebuilds the catalog and 4 opens the
     * account menu. Any other value, 0 included, finishes the activity. onBackPressed passes
     * returnPage and selectedIndex here, so those fields must hold one of these codes.
     */
    public final void selectSection(int section) {
        if (section == 1) {
            this.liveChannelScreen.cancelRefresh();
            this.loginScreen.buildLoginLayout();
        } else if (section == 4) {
            this.showMenu();
        } else if (section == 3) {
            this.reloadScreen();
        } else if (section == 2) {
            this.showSportsEvents();
        } else {
            this.finish();
        }
    }

    /**
     * Section 6 takes the series path and returns early. Every other value is stored in
     * catalogSection and the catalog is rebuilt through reloadScreen.
     */
    public final void openCategory(int section) {
        this.liveChannelScreen.cancelRefresh();
        if (section == 6) {
            ListScreen controller = this.seriesScreen;
            AppState browser = controller.state;
            // The series path needs an Xtream service with server and username set. Otherwise only
            // a toast is shown and nothing changes.
            if (!browser.isM3u && browser.server != null && browser.username != null) {
                browser.catalogSection = 6;
                controller.level = 0;
                controller.categories.clear();
                controller.seriesList.clear();
                controller.episodes.clear();
                controller.status = "";
                // The cleared state is rendered before loading is set, then rendered again, so the
                // list is first shown empty and then as loading.
                controller.render();
                // Each load gets a new revision. onBackPressed also increments revision, so a
                // loader started before a back press holds an id that no longer matches
                // controller.revision.
                int requestId = ++controller.revision;
                controller.loading = true;
                controller.render();
                SeriesCategoryLoader loader = new SeriesCategoryLoader(controller, browser.server, browser.username, browser.password, requestId);
                // The loader gets server, username, password and the request id and is queued on
                // ioExecutor; this method returns without waiting for it.
                browser.ioExecutor.execute(loader);
            } else {
                Toast.makeText(controller.activity, "TV Series needs an Xtream login.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        this.state.catalogSection = section;
        this.movieBrowserScreen.selectedMovie = null;
        this.movieBrowserScreen.searchVisible = false;
        this.state.filterKey = "";
        // Section 1 resets the selected live category and section 2 the selected movie category.
        // The filter, the selected movie and the current channel are reset for every section.
        if (section == 1) {
            this.state.selectedLiveCategory = "";
        }
        if (section == 2) {
            this.state.selectedMovieCategory = "";
        }
        // Incremented on every category change and on every switch to the sports page.
        this.state.requestCounter.incrementAndGet();
        this.state.currentChannel = null;
        this.reloadScreen();
    }

    /**
     * Sets pageIndex to 2 after releasing the player and clearing the selected movie, search,
     * pending login credentials and the filter. If the in-memory index is empty, cached events are
     * indexed and shown at once; a background refresh starts when the cache is stale. The home
     * screen then redraws its current tab.
     */
    public final void showSportsEvents() {
        this.liveChannelScreen.cancelRefresh();
        this.movieBrowserScreen.selectedMovie = null;
        this.movieBrowserScreen.searchVisible = false;
        this.playerHost.releasePlayer();
        this.state.pageIndex = 2;
        this.state.selectedIndex = 0;
        this.loginScreen.hasPendingCredentials = false;
        this.loginScreen.savedCredentials = null;
        this.state.filterKey = "";
        this.state.requestCounter.incrementAndGet();
        LiveChannelScreen loader = this.liveChannelScreen;
        Context context = loader.activity;
        Executor executor = loader.state.networkExecutor;
        // The same action instance runs here after the cache is indexed and is also handed to
        // EventRefreshTask, so both paths end in one shared callback.
        DeferredAction action = new DeferredAction(loader, 0);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("nova_sports_events", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, which the check below treats as never fetched.
        long fetchedAt = prefs.getLong("fetched_at", 0L);
        long now = System.currentTimeMillis();
        if (!TitleMatcher.hasEntries) {
            String cached = prefs.getString("events", "");
            ArrayList entries = IptvUtils.parseSportsEvents(cached);
            // If the parsed list is empty, the index is not rebuilt and the action does not run
            // here.
            if (!entries.isEmpty()) {
                TitleMatcher.rebuildIndex(entries);
                action.run();
            }
        }
        // Refetch when the cache is missing, from the future or older than three hours, unless a fetch is already running
        if ((fetchedAt <= 0L || now < fetchedAt || now - fetchedAt >= 10800000L) && !IptvUtils.sportsRefreshRunning) {
            // The flag is set on this thread before the task is queued, so another call arriving
            // meanwhile sees it and does not queue a second fetch.
            IptvUtils.sportsRefreshRunning = true;
            executor.execute(new EventRefreshTask(now, prefs, action));
        }
        this.homeScreen.showTab(this.homeScreen.selectedTab);
    }

    /**
     * Cancels the live refresh before handing control to the account screen, which is given the
     * login screen.
     */
    public final void showMenu() {
        this.liveChannelScreen.cancelRefresh();
        this.accountScreen.open(this.loginScreen);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlayerHost controller = this.playerHost;
        if (requestCode == PlayerHost.RC_VLC) {
            ChannelInfo channel = controller.externalItem;
            controller.externalItem = null;
            if (channel != null && data != null && controller.positionStore != null) {
                long position = data.getLongExtra("extra_position", -1L);
                long duration = data.getLongExtra("extra_duration", -1L);
                if (position >= 0L && duration > 0L) {
                    controller.positionStore.updateProgress(position, duration, channel.key);
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Each press undoes one level, checked in priority order: the license screen finishes the
        // app; the overlay unlocks orientation or closes; the home page closes search, switches
        // tab or finishes; fullscreen exits; then the movie, series and live category levels step
        // back. Otherwise playback is paused and the current page decides where to go.
        if (this.licenseChecker.shown) {
            this.finish();
        } else if (this.playerOverlay.isActive) {
            // An overlay locked to landscape first unlocks the orientation. Only a second back
            // leaves the overlay.
            if (this.playerOverlay.landscapeLocked) {
                this.playerOverlay.landscapeLocked = false;
                this.playerOverlay.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                this.playerOverlay.close();
            }
        } else {
            if (state.pageIndex == 2 && this.homeScreen.rebuildPending) {
                HomeScreen homeScreen = this.homeScreen;
                if (homeScreen.searchVisible) {
                    homeScreen.hideSearch();
                } else if (homeScreen.selectedTab != 2) {
                    homeScreen.showTab(2);
                } else {
                    this.finish();
                }
            } else {
                PlayerHost controller = this.playerHost;
                if (controller.fullscreen) {
                    controller.exitFullscreen();
                } else if (state.pageIndex == 3 && state.catalogSection == 2) {
                    MovieBrowserScreen movieBrowser = this.movieBrowserScreen;
                    if (movieBrowser.selectedMovie != null) {
                        movieBrowser.selectedMovie = null;
                        movieBrowser.render();
                    } else if (movieBrowser.searchVisible) {
                        movieBrowser.searchVisible = false;
                        movieBrowser.state.filterKey = "";
                        movieBrowser.render();
                    } else {
                        this.showSportsEvents();
                    }
                } else if (state.pageIndex == 3 && state.catalogSection == 6) {
                    ListScreen seriesScreen = this.seriesScreen;
                    // Incrementing revision first means a series load still running no longer
                    // matches the current revision after this press.
                    seriesScreen.revision++;
                    seriesScreen.loading = false;
                    seriesScreen.status = "";
                    // Level 0 is the level openCategory starts at, so back from it leaves the
                    // series section for the sports page instead of stepping lower.
                    if (seriesScreen.level == 0) {
                        seriesScreen.activity.showSportsEvents();
                    } else {
                        seriesScreen.level--;
                        seriesScreen.render();
                    }
                } else if (state.pageIndex == 3 && state.catalogSection == 1 && !state.selectedLiveCategory.isEmpty()) {
                    state.selectedLiveCategory = "";
                    state.filterKey = "";
                    if (state.currentChannel != null && this.playerHost.livePlayback.player != null) {
                        // Set only when a channel and a player both exist, and before
                        // reloadScreen, so the flag is already true while the catalog is rebuilt.
                        state.keepPlayerOnRebuild = true;
                    }
                    this.reloadScreen();
                } else {
                    // Before leaving the page, playback is paused.
                    ExoPlayer exoPlayer = this.playerHost.livePlayback.player;
                    if (exoPlayer != null) {
                        exoPlayer.pause();
                    }
                    // Page 4 returns through selectSection(returnPage) and page 1 through
                    // selectSection(selectedIndex). Any other page finishes only when no channels
                    // and no live category labels are loaded; otherwise it goes to the sports
                    // page.
                    if (state.pageIndex == 2) {
                        this.finish();
                    } else if (state.pageIndex == 3) {
                        this.showSportsEvents();
                    } else if (state.pageIndex == 4) {
                        this.selectSection(state.returnPage);
                    } else if (state.pageIndex == 1) {
                        this.selectSection(state.selectedIndex);
                    } else if (state.channels.isEmpty() && state.liveCategoryIdByLabel.isEmpty()) {
                        this.finish();
                    } else {
                        this.showSportsEvents();
                    }
                }
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.playerOverlay.isActive) {
            this.playerOverlay.rebuildLayout();
        } else if (this.homeScreen.rebuildPending) {
            HomeScreen homeScreen = this.homeScreen;
            homeScreen.showTab(homeScreen.selectedTab);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.playerHost = new PlayerHost(this, this.state);
        this.accountScreen = new AccountScreen(this, this.state, this.playerHost);
        this.loginScreen = new LoginScreen(this, this.state, this.accountScreen, this.playerHost);
        this.licenseChecker = new LicenseScreen(this, this.state);
        this.liveChannelScreen = new LiveChannelScreen(this, this.state, this.playerHost);
        this.movieBrowserScreen = new MovieBrowserScreen(this, this.state, this.playerHost);
        this.seriesScreen = new ListScreen(this, this.state, this.playerHost);
        this.catalogScreen = new CatalogScreen(this, this.state, this.accountScreen, this.playerHost, this.liveChannelScreen, this.movieBrowserScreen, 3);
        this.playerOverlay = new PlayerOverlay(this, this.state, this.playerHost);
        this.homeScreen = new HomeScreen(this, this.state, this.playerOverlay);
        // The overlay and the home screen refer to each other. The overlay therefore gets its
        // home screen only after the home screen has been built from it.
        this.playerOverlay.homeScreen = this.homeScreen;
        // elapsedRealtime counts from boot and ignores wall-clock changes, so intervals measured
        // from this value stay correct if the user changes the clock.
        this.state.launchElapsedMs = SystemClock.elapsedRealtime();
        File updateFile = new File(this.getCacheDir(), "nova-update.apk");
        // A leftover file from an earlier run is removed on every launch; the result of delete is
        // ignored.
        if (updateFile.exists()) {
            updateFile.delete();
        }
        // Keeps the screen on for as long as the window is shown, not only during playback.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setStatusBarColor(ThemeUtils.ink);
        this.getWindow().setNavigationBarColor(ThemeUtils.panel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        LicenseScreen controller = this.licenseChecker;
        // One RefreshTask serves every path: it is either run directly or passed to the license
        // screen with a message.
        RefreshTask startupTask = new RefreshTask(this, 2);
        MainActivity activity = controller.activity;
        if (LicenseInfo.getToken(activity).isEmpty()) {
            controller.show("Enter a license or start your free trial.", startupTask);
            return;
        }
        if (LicenseInfo.hasActiveLicense(activity)) {
            startupTask.run();
            return;
        }
        // True when the stored expiry is readable and not yet past: start at once and revalidate in the background
        boolean validLocally = false;
        if (!LicenseInfo.getToken(activity).isEmpty()) {
            String expiresAt = activity.getSharedPreferences("nova_update", 0).getString("license_expires_at", "");
            boolean blank;
            // Trimmed empty text and the literal word null in any case both count as blank; for
            // example " NULL " trims to NULL and is blank.
            if (expiresAt.trim().isEmpty()) {
                blank = true;
            } else if ("null".equalsIgnoreCase(expiresAt.trim())) {
                blank = true;
            } else {
                blank = false;
            }
            boolean unparsable = false;
            if (!blank) {
                try {
                    // The parsed value is discarded; the call only tests whether the string
                    // parses. An unparsable expiry leaves validLocally false, so the online path
                    // below is taken.
                    LicenseInfo.parseTimestamp(expiresAt);
                } catch (Exception parseError) {
                    unparsable = true;
                }
            }
            if (!unparsable) {
                validLocally = !LicenseInfo.isLicenseExpired(activity, expiresAt);
            }
        }
        if (validLocally) {
            startupTask.run();
            // The worker task holds the application context and only a weak reference to the
            // activity, so the queued check does not keep a destroyed activity alive. Code 9
            // selects the role the adapter plays with the outcome.
            MultiRoleAdapter checker = new MultiRoleAdapter(controller, 9);
            String token = LicenseInfo.getToken(activity);
            if (!token.isEmpty()) {
                Context appContext = activity.getApplicationContext();
                WeakReference reference = new WeakReference<>(activity);
                ActionTask task = new ActionTask(appContext, token, reference, checker, 1);
                LicenseInfo.workerExecutor.execute(task);
            }
        } else {
            // The license screen is shown first, then the chain picks an outcome: an empty token
            // asks for a license, a passed expiry clears the license and reports it, an active
            // license posts success, and anything else queues an online check with code 2.
            controller.show("Checking your license online…", startupTask);
            MultiRoleAdapter validator = new MultiRoleAdapter(controller, startupTask, 7);
            String token = LicenseInfo.getToken(activity);
            if (token.isEmpty()) {
                LicenseInfo.postToActivity(new WeakReference<>(activity), validator, false, "Enter a license or start your free trial.");
            } else if (LicenseInfo.isLicenseExpired(activity, activity.getSharedPreferences("nova_update", 0).getString("license_expires_at", ""))) {
                LicenseInfo.clearLicense(activity);
                LicenseInfo.postToActivity(new WeakReference<>(activity), validator, false, "Your license has expired.");
            } else if (LicenseInfo.hasActiveLicense(activity)) {
                LicenseInfo.postToActivity(new WeakReference<>(activity), validator, true, "");
            } else {
                Context appContext = activity.getApplicationContext();
                WeakReference reference = new WeakReference<>(activity);
                ActionTask task = new ActionTask(appContext, token, reference, validator, 2);
                LicenseInfo.workerExecutor.execute(task);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Cancels the refresh and releases the player before the executors stop. shutdownNow
        // interrupts running tasks and drops queued ones, so a sports, series or license task
        // still pending may never complete.
        this.liveChannelScreen.cancelRefresh();
        this.playerHost.releasePlayer();
        this.state.ioExecutor.shutdownNow();
        this.state.networkExecutor.shutdownNow();
        this.state.prefetchExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Saved on every pause, so the position is already stored before onStop releases the
        // player.
        this.playerHost.savePosition();
        super.onPause();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // isCompact follows PiP mode, and the overlay is rebuilt both on entering and on leaving
        // it.
        this.playerOverlay.isCompact = isInPip;
        this.playerOverlay.rebuildLayout();
    }

    @Override
    public final void onStart() {
        super.onStart();
        PlayerHost controller = this.playerHost;
        // Returning from an external player only clears launchedExternal and does not restart
        // playback here.
        if (controller.launchedExternal) {
            controller.launchedExternal = false;
        } else if (controller.livePlayback.player == null) {
            AppState browser = controller.host;
            if (browser.playerView != null && browser.currentChannel != null && browser.pageIndex != 4) {
                // Runs only when no player exists and a channel was current outside page 4.
                // Posting to the player view queues the start on the main thread, after the work
                // already waiting there.
                browser.playerView.post(new PlayerTaskRunnable(controller, browser.currentChannel, 15));
            }
        }
    }

    @Override
    public final void onStop() {
        this.liveChannelScreen.cancelRefresh();
        PlayerHost controller = this.playerHost;
        // During a configuration change such as rotation the player is kept, so playback carries
        // on across it. Any other stop releases it, and onStart can restart it later.
        if (!this.isChangingConfigurations()) {
            controller.releasePlayer();
        }
        super.onStop();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        PlayerOverlay controller = this.playerOverlay;
        // Picture-in-picture is tried only on API 26 and up, and only while the overlay is active
        // and the engine is playing (ready, play-when-ready set and no suppression reason). If
        // entering PiP throws, the activity is left as it is.
        if (controller.isActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ExoPlayer player = controller.streamManager.livePlayback.player;
            if (player != null && player.isPlaying()) {
                try {
                    MainActivity activity = controller.activity;
                    PipCompat.prepare();
                    android.app.PictureInPictureParams.Builder builder = PipCompat.newBuilder();
                    // The 16:9 ratio is fixed and does not follow the stream's real frame size.
                    Rational ratio = new Rational(16, 9);
                    builder.setAspectRatio(ratio);
                    PipCompat.enterPip(activity, builder.build());
                } catch (IllegalStateException skip) {
                } catch (IllegalArgumentException skip) {
                }
            }
        }
    }
}
