package app.core;

import media.source.MediaPeriodId;
import media.source.SourceController;

import media.loading.NetworkTypeListener;

import media.ui.PlayerView;
import media.analytics.AudioDisabledEvent;
import media.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import media.analytics.VideoDisabledEvent;
import media.player.VideoSizeChangedEvent;
import media.source.SourceEntry;
import media.audio.AudioEventTask;
import app.playback2.ActivityCallback;
import app.playback2.AppState;
import app.playback2.LiveChannelScreen;
import app.playback2.ChannelInfo;
import app.playback2.DeferredFocusTask;
import app.playback2.FocusChangeHandler;
import app.playback2.HistoryStore;
import app.playback2.HomeScreen;
import app.playback2.IptvUtils;
import app.playback2.KeyNavListener;
import app.playback2.ListFocusKeyListener;
import app.playback2.LivePlaybackController;
import app.playback2.MovieBrowserScreen;
import app.playback2.PlayerHost;
import app.playback2.SettingsPanel;
import app.playback2.SportsEventFilter;

import media.base.Period;
import androidx.media3.common.VideoSize;
import media.base.Timeline;
import androidx.media3.common.util.Assertions;
import media.common.NetworkTypeMonitor;
import androidx.media3.common.util.Log;
import media.common.ValueConsumer;
import media.hls.MediaChunk;
import media.hls.SampleStreamWrapper;
import media.hls.StreamPeriod;
import media.audio.MediaCodecAudioRenderer;
import media.playlist.PlaylistBundle;
import media.surface.SurfaceBridge;
import media.update.PlaybackUpdate;

import media.player.ComponentListener;
import media.player.CompositeTimeline;
import media.player.MessageEnvelope;
import media.player.ExoPlayerImpl;
import media.player.PlaybackFailure;
import media.player.PlaybackSnapshot;
import androidx.media3.exoplayer.DecoderCounters;
import media.player.SourceSnapshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.nova.player.R;

/**
 * A Runnable for one posted action. kind picks the branch, and target and payload must be the
 * types that branch casts to, or run throws ClassCastException.
 */
public final class PlayerTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public PlayerTaskRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                reportRendererDisabled();
                return;
            case 1:
                AudioSink.AudioTrackConfig trackInfo = (AudioSink.AudioTrackConfig) this.payload;
                HandlerDispatcher audioDispatcher = ((MediaCodecAudioRenderer) ((TaggedHelper) this.target).target).eventDispatcher;
                Handler handler = audioDispatcher.handler;
                if (handler != null) {
                    handler.post(new AudioEventTask(audioDispatcher, trackInfo, 2));
                }
                return;
            case 2:
                PlayerView view = (PlayerView) this.target;
                Bitmap bitmap = (Bitmap) this.payload;
                PlayerView.showBitmap(view, bitmap);
                return;
            case 3:
                TaggedHelper callback = ((SampleStreamWrapper) this.target).callback;
                MediaChunk chunk = (MediaChunk) this.payload;
                ((PlaylistBundle) ((StreamPeriod) callback.target).playlistTracker.playlistBundles.get(chunk.playlistUrl)).loadPlaylist(true);
                return;
            case 4:
                PlaylistBundle bundle = (PlaylistBundle) this.target;
                bundle.loadPending = false;
                bundle.load((Uri) this.payload);
                return;
            case 5:
                ((ValueConsumer) this.target).accept(this.payload);
                return;
            case 6:
                ((SourceController) this.target).handleEntry((SourceEntry) this.payload);
                return;
            case 7:
                // The weak reference lets the activity be collected; nothing is attached if it is
                // gone or finishing.
                Activity activity = (Activity) ((WeakReference) this.target).get();
                if (activity != null && !activity.isFinishing()) {
                    ((ActivityCallback) this.payload).attachActivity(activity);
                    return;
                }
                return;
            case 8:
                LiveChannelScreen browser = (LiveChannelScreen) this.target;
                AppState liveState = browser.state;
                String categoryId = liveState.selectedLiveCategory;
                // The loading state is cleared only if the finished category is still selected;
                // results for an earlier selection are ignored.
                if (((String) this.payload).equals(categoryId)) {
                    liveState.liveCategoryLoading = false;
                    liveState.categoryMessage = "";
                    if (liveState.catalogSection == 1) {
                        browser.activity.reloadScreen();
                        return;
                    }
                    return;
                }
                return;
            case 9:
                LiveChannelScreen loadedBrowser = (LiveChannelScreen) this.target;
                loadedBrowser.loading = false;
                ArrayList cachedItems = loadedBrowser.cachedItems;
                // The cached list is refilled in place, so holders of the same list instance see
                // the new items.
                cachedItems.clear();
                cachedItems.addAll((ArrayList) this.payload);
                loadedBrowser.resetCache();
                AppState loadedState = loadedBrowser.state;
                String selectedId = loadedState.selectedLiveCategory;
                // Only sports categories on screen 1 are refreshed. If a player exists,
                // keepPlayerOnRebuild makes the rebuild keep it running.
                if (SportsEventFilter.CATEGORIES.contains(selectedId) && loadedState.catalogSection == 1) {
                    loadedState.liveCategoryLoading = false;
                    if (loadedBrowser.host.livePlayback.player != null) {
                        loadedState.keepPlayerOnRebuild = true;
                    }
                    loadedBrowser.activity.reloadScreen();
                    return;
                }
                return;
            case 10:
                LiveChannelScreen focusBrowser = (LiveChannelScreen) this.target;
                View rootView = focusBrowser.state.playerView;
                RecyclerView recyclerView = focusBrowser.recyclerView;
                // Seven ids match the loop bound; the first one found in the view becomes the
                // focusable that hands keys to the RecyclerView.
                int[] ids = {R.id.exo_rew, R.id.exo_prev, R.id.exo_play_pause, R.id.exo_next, R.id.exo_ffwd, R.id.exo_settings, R.id.exo_fullscreen};
                View firstFocusable = null;
                for (int i = 0; i < 7; i++) {
                    View child = rootView.findViewById(ids[i]);
                    if (child != null) {
                        child.setFocusable(true);
                        if (firstFocusable == null) {
                            firstFocusable = child;
                        }
                        child.setOnFocusChangeListener(new FocusChangeHandler(focusBrowser, 2));
                    }
                }
                View bottomView = rootView.findViewById(R.id.exo_fullscreen);
                View upperView = rootView.findViewById(R.id.exo_play_pause);
                // Up/down focus between these two views is linked both ways only when both exist.
                if (upperView != null && bottomView != null) {
                    upperView.setNextFocusDownId(bottomView.getId());
                    bottomView.setNextFocusUpId(upperView.getId());
                }
                ListView listView = (ListView) this.payload;
                if (bottomView != null) {
                    bottomView.setOnKeyListener(new ListFocusKeyListener(listView, upperView, recyclerView));
                }
                if (firstFocusable != null && recyclerView != null) {
                    firstFocusable.setOnKeyListener(new KeyNavListener(recyclerView, 0));
                }
                return;
            case 11:
                HomeScreen homeScreen = (HomeScreen) this.target;
                AppState homeState = homeScreen.state;
                homeState.movieCategoryIds.clear();
                LinkedHashMap map = (LinkedHashMap) this.payload;
                homeState.movieCategoryIds.putAll(map);
                homeState.movieCategoriesFetched = true;
                homeState.moviesLoading = false;
                // An empty result shows a message; otherwise any old message is cleared.
                homeState.moviesMessage = map.isEmpty() ? "No movies were returned for this account." : "";
                // The content is rebuilt only when a rebuild is pending and tab 3 is showing.
                if (homeScreen.rebuildPending && homeScreen.selectedTab == 3) {
                    homeScreen.rebuildContent();
                    return;
                }
                return;
            case 12:
                MovieBrowserScreen movieBrowserScreen = (MovieBrowserScreen) this.target;
                AppState movieState = movieBrowserScreen.state;
                String categoryKey = movieState.selectedMovieCategory;
                if (((String) this.payload).equals(categoryKey)) {
                    movieState.moviesLoading = false;
                    movieState.moviesMessage = "Could not load this category. Try it again.";
                    // The error is stored either way, but the screen refreshes only when screen 2
                    // is showing.
                    if (movieState.catalogSection == 2) {
                        movieBrowserScreen.activity.reloadScreen();
                        return;
                    }
                    return;
                }
                return;
            case 13:
                MovieBrowserScreen categoriesScreen = (MovieBrowserScreen) this.target;
                AppState categoriesState = categoriesScreen.state;
                categoriesState.movieCategoryIds.clear();
                LinkedHashMap categories = (LinkedHashMap) this.payload;
                categoriesState.movieCategoryIds.putAll(categories);
                // Replacing the category list also drops the loaded movies and the selection,
                // which belonged to the old categories.
                categoriesState.visibleChannels.clear();
                categoriesState.selectedMovieCategory = "";
                categoriesState.movieCategoriesFetched = true;
                categoriesState.moviesLoading = false;
                categoriesState.moviesMessage = categories.isEmpty() ? "No movie categories were returned for this account." : "";
                int section = categoriesState.catalogSection;
                if (section == 2 || section == 3) {
                    categoriesScreen.activity.reloadScreen();
                    return;
                }
                return;
            case 14:
                LivePlaybackController livePlaybackController = (LivePlaybackController) this.target;
                ExoPlayer playbackEngine = (ExoPlayer) this.payload;
                // This acts only if the stalled engine is still the current player and its state
                // is not 3. It cancels any pending reconnect and resets the retry counters before
                // telling the user.
                if (playbackEngine == livePlaybackController.player && playbackEngine.getPlaybackState() != 3) {
                    DeferredFocusTask deferredFocusTask = livePlaybackController.pendingReconnect;
                    if (deferredFocusTask != null) {
                        livePlaybackController.handler.removeCallbacks(deferredFocusTask);
                    }
                    livePlaybackController.pendingReconnect = null;
                    livePlaybackController.reconnectAttempts = 0;
                    livePlaybackController.reconnectWindowStart = 0L;
                    Toast.makeText(livePlaybackController.context, "Live stream stopped receiving data.", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 15:
                PlayerHost playbackController = (PlayerHost) this.target;
                if (playbackController.livePlayback.player == null) {
                    AppState hostState = playbackController.host;
                    if (hostState.playerView != null) {
                        ChannelInfo current = hostState.currentChannel;
                        ChannelInfo requested = (ChannelInfo) this.payload;
                        // Identity check: the channel plays only if no player exists and the user
                        // is still on the requested channel.
                        if (current == requested) {
                            playbackController.play(requested);
                        }
                    }
                }
                return;
            case 16:
                View controllerRoot = ((PlayerHost) this.target).host.playerView;
                if (controllerRoot != null) {
                    View found = controllerRoot.findViewById(R.id.exo_ffwd);
                    View button = (View) this.payload;
                    // The button is re-enabled only if it is still the one in the current player
                    // view.
                    if (found == button) {
                        button.setEnabled(true);
                        button.setAlpha(1.0f);
                        return;
                    }
                }
                return;
            case 17:
                SettingsPanel settingsPanel = (SettingsPanel) this.target;
                LinearLayout linearLayout = (LinearLayout) this.payload;
                // Focus goes back to the selected tab only when nothing inside the layout holds
                // focus.
                if (settingsPanel.selectedTabView != null && linearLayout.findFocus() == null) {
                    settingsPanel.selectedTabView.requestFocus();
                    return;
                }
                return;
            case 18:
                HistoryStore historyStore = (HistoryStore) this.target;
                String encrypted = IptvUtils.encryptValue((String) this.payload);
                // History is written only if encryption succeeds; commit writes synchronously on
                // this thread.
                if (encrypted != null) {
                    historyStore.prefs.edit().putString("history", encrypted).commit();
                }
                return;
            case 19:
                HandlerDispatcher sizeDispatcher = (HandlerDispatcher) this.target;
                ExoPlayerImpl sizePlayer = sizeDispatcher.listener.player;
                // videoSize is stored before event 25 is sent, so listeners reading it see the
                // new value.
                VideoSize videoSize = sizePlayer.videoSize = (VideoSize) this.payload;
                sizePlayer.listeners.sendEvent(25, new VideoSizeChangedEvent(videoSize));
                return;
            case 20:
                reportRendererEnabled();
                return;
            case 21:
                SurfaceBridge surfaceBridge = (SurfaceBridge) this.target;
                SurfaceTexture oldTexture = surfaceBridge.surfaceTexture;
                Surface oldSurface = surfaceBridge.surface;
                SurfaceTexture newTexture = (SurfaceTexture) this.payload;
                // Listeners switch to the new surface before the old texture and surface are
                // released, so none is left pointing at a released surface.
                Surface newSurface = new Surface(newTexture);
                surfaceBridge.surfaceTexture = newTexture;
                surfaceBridge.surface = newSurface;
                Iterator it = ((CopyOnWriteArrayList) surfaceBridge.listeners).iterator();
                while (it.hasNext()) {
                    ((ComponentListener) it.next()).player.setSurface(newSurface);
                }
                if (oldTexture != null) {
                    oldTexture.release();
                }
                if (oldSurface != null) {
                    oldSurface.release();
                    return;
                }
                return;
            case 22:
                // The network type is read when this runs, not when it was posted.
                int networkType = ((NetworkTypeMonitor) this.target).getNetworkType();
                ((NetworkTypeListener) this.payload).onNetworkTypeChanged(networkType);
                return;
            case 23:
                ExoPlayerImpl player = (ExoPlayerImpl) this.target;
                PlaybackUpdate update = (PlaybackUpdate) this.payload;
                // Updates are applied only once every pending operation is acknowledged. For
                // example, with 3 pending and an update carrying 2, one remains, so only the
                // discontinuity flag is recorded and the update waits.
                int remaining = player.pendingOperationAcks - update.operationAcks;
                player.pendingOperationAcks = remaining;
                if (update.hasPositionDiscontinuity) {
                    // Discontinuity flags carry over across partial updates until a complete
                    // update consumes them.
                    player.pendingDiscontinuityReason = update.discontinuityReason;
                    player.pendingDiscontinuity = true;
                }
                if (remaining == 0) {
                    Timeline timeline = ((PlaybackSnapshot) update.playbackInfo).timeline;
                    // When the timeline goes from non-empty to empty, the masked seek position is
                    // cleared.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingWindowIndex = -1;
                        player.maskingWindowPositionMs = 0L;
                    }
                    if (!timeline.isEmpty()) {
                        List sourceTimelines = Arrays.asList(((CompositeTimeline) timeline).timelines);
                        // The combined timeline must hold exactly one timeline per source
                        // snapshot, matched by index.
                        Assertions.checkState(sourceTimelines.size() == player.sourceSnapshots.size());
                        for (int index = 0; index < sourceTimelines.size(); index++) {
                            ((SourceSnapshot) player.sourceSnapshots.get(index)).timeline = (Timeline) sourceTimelines.get(index);
                        }
                    }
                    boolean positionDiscontinuity = true;
                    long positionUs;
                    if (player.pendingDiscontinuity) {
                        PlaybackSnapshot snapshot = (PlaybackSnapshot) update.playbackInfo;
                        // An update that keeps the same period and requests the position where the
                        // last discontinuity started is not reported as a new discontinuity.
                        if (snapshot.periodId.equals(player.playbackInfo.periodId) && snapshot.requestedContentPositionUs == player.playbackInfo.discontinuityStartPositionUs) {
                            positionDiscontinuity = false;
                        }
                        if (positionDiscontinuity) {
                            if (!timeline.isEmpty() && !snapshot.periodId.isAd()) {
                                MediaPeriodId periodId = snapshot.periodId;
                                long requestedPositionUs = snapshot.requestedContentPositionUs;
                                Object periodUid = periodId.periodUid;
                                Period period = player.period;
                                timeline.getPeriodByUid(periodUid, period);
                                // Content positions are turned into window positions. For example,
                                // a requested 2,000,000 us in a period offset 500,000 us in its
                                // window gives 2,500,000 us.
                                positionUs = requestedPositionUs + period.positionInWindowUs;
                            } else {
                                // Ad periods and empty timelines use the requested position as is.
                                positionUs = snapshot.requestedContentPositionUs;
                            }
                        } else {
                            positionUs = -9223372036854775807L;
                        }
                    } else {
                        positionUs = -9223372036854775807L;
                        positionDiscontinuity = false;
                    }
                    // The flag is cleared before updatePlaybackInfo, so listeners it calls see no
                    // stale pending discontinuity.
                    player.pendingDiscontinuity = false;
                    player.updatePlaybackInfo((PlaybackSnapshot) update.playbackInfo, 1, positionDiscontinuity, player.pendingDiscontinuityReason, positionUs, -1, false);
                    return;
                }
                return;
            default:
                MessageEnvelope message = (MessageEnvelope) this.payload;
                try {
                    if (false) {
                        throw (PlaybackFailure) null;
                    }
                    // Taking the message's lock makes its latest fields visible before it is
                    // delivered.
                    synchronized (message) {
                    }
                    try {
                        message.target.handleMessage(message.type, message.payload);
                    } finally {
                        // The message is marked processed even when the handler throws.
                        message.markAsProcessed(true);
                    }
                    return;
                } catch (PlaybackFailure failure) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure);
                    // A PlaybackFailure is logged and rethrown unchecked on this thread.
                    throw new RuntimeException(failure);
                }
        }
    }

    /**
     * This sends event 1013 with the event time of the period being read.
     */
    private final void reportRendererDisabled() {
        HandlerDispatcher dispatcher = (HandlerDispatcher) this.target;
        DecoderCounters counters = (DecoderCounters) this.payload;
        // Taking the counters' lock makes their latest values visible here.
        synchronized (counters) {
        }
        ComponentListener componentListener = dispatcher.listener;
        AnalyticsCollector collector = componentListener.player.analyticsCollector;
        collector.sendEvent(collector.eventTimeFor((MediaPeriodId) collector.queueTracker.readingPeriodId), 1013, new AudioDisabledEvent(20));
    }

    /**
     * This sends event 1020 with the reading period's event time and the counters.
     */
    private final void reportRendererEnabled() {
        HandlerDispatcher dispatcher = (HandlerDispatcher) this.target;
        DecoderCounters counters = (DecoderCounters) this.payload;
        // Taking the counters' lock makes their latest values visible here.
        synchronized (counters) {
        }
        ComponentListener componentListener = dispatcher.listener;
        AnalyticsCollector collector = componentListener.player.analyticsCollector;
        EventTime eventTime = collector.eventTimeFor((MediaPeriodId) collector.queueTracker.readingPeriodId);
        collector.sendEvent(eventTime, 1020, new VideoDisabledEvent(eventTime, counters, 1));
    }

}
