package app.playback2;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.SSLException;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import app.core.TaggedHelper;
import tv.nova.player.MainActivity;

/**
 * Player event listener bound to one channel. onDemandItem selects the movie wording in error messages
 * and keeps the item out of history.
 */
public final class PlaybackErrorListener implements Player.Listener {
    public final PlayerHost controller;
    public final ChannelInfo channel;
    public final boolean onDemandItem;
    public final ExoPlayer player;

    public PlaybackErrorListener(PlayerHost controller, ChannelInfo channel, boolean onDemandItem, ExoPlayer player) {
        this.controller = controller;
        this.channel = channel;
        this.onDemandItem = onDemandItem;
        this.player = player;
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Play turned off for a reason other than a user request, audio focus loss or noisy audio:
        // buffering or ready calls play() at once. Any other state sets resumeOnReady, so reaching
        // the ready state in onPlaybackStateChanged calls play() then.
        if (!playWhenReady && reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                && reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                && reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
            int playbackState = player.getPlaybackState();
            if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                player.play();
                return;
            } else {
                controller.resumeOnReady = true;
                return;
            }
        }
        // In every other case, resumeOnReady stays set only while play is requested and the state
        // is buffering.
        controller.resumeOnReady = playWhenReady && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    @Override
    public final void onPlaybackStateChanged(int newState) {
        // A drop from ready to buffering on a live channel counts as a rebuffer.
        if (newState == Player.STATE_BUFFERING && controller.lastPlaybackState == Player.STATE_READY) {
            AppState host = controller.host;
            ChannelInfo current = host.currentChannel;
            if (current != null && !PlayerHost.isOnDemand(current)) {
                controller.rebuffers++;
                MainActivity activity = controller.activity;
                if (PlaybackFormats.getSmoothnessProfile(activity) == 3) {
                    long now = SystemClock.elapsedRealtime();
                    ArrayList stallTimes = controller.stallTimes;
                    stallTimes.add(Long.valueOf(now));
                    // The loop walks backwards, so a removal never shifts an index not yet
                    // visited.
                    for (int idx = stallTimes.size() - 1; idx >= 0; idx--) {
                        if (now - (Long) stallTimes.get(idx) > 180000L) {
                            stallTimes.remove(idx);
                        }
                    }
                    // Two stalls within 180 s raise fallbackMode, up to 2. Stalls at 0 s and 100 s
                    // raise it. Stalls at 0 s and 200 s do not, because the first is pruned.
                    // Clearing stallTimes means each further step needs two new stalls.
                    if (stallTimes.size() >= 2 && controller.fallbackMode < 2) {
                        ++controller.fallbackMode;
                        stallTimes.clear();
                        // fallbackMode is at most 2 here, so presets needs at least three
                        // entries.
                        String profileName = PlaybackFormats.presets[controller.fallbackMode].label;
                        Toast.makeText(activity, "Auto smoothness raised to " + profileName + " for this session; applies on the next channel.", Toast.LENGTH_LONG).show();
                        Log.d("NovaLivePlayback", "autoSmoothness=" + profileName + " after repeated stalls on " + current.name);
                    }
                }
            }
        }
        if (newState == Player.STATE_BUFFERING) {
            controller.livePlayback.cancelPendingTask();
            controller.resumeOnReady = player.getPlayWhenReady();
        } else if (newState == Player.STATE_READY) {
            // Reaching the ready state resets retryCount, which gives the generic retry budget in
            // onPlayerError two fresh attempts.
            controller.retryCount = 0;
            LivePlaybackController live = controller.livePlayback;
            live.reachedReady = true;
            Handler mainHandler = live.handler;
            if (live.pendingTask != null) {
                mainHandler.removeCallbacks(live.pendingTask);
            }
            live.pendingTask = null;
            live.cancelPendingTask();
            // The follow-up action 15 s later is scheduled only when earlier attempts or a first
            // failure time were recorded.
            if (live.reconnectAttempts != 0 || live.reconnectWindowStart != 0L) {
                mainHandler.postDelayed(live.pendingTask = new ScheduledAction(live, 12), 15000L);
            }

            PlayerHost.saveWorkingFormat(controller, controller.host.currentChannel, live.currentUrl);
            Handler handler = controller.handler;
            // Both pending timers are dropped once the ready state is reached.
            handler.removeCallbacks(controller.timeoutRunnable);
            handler.removeCallbacks(controller.fallbackRunnable);
            if (controller.resumeOnReady && !player.getPlayWhenReady()) {
                player.play();
            }
            controller.resumeOnReady = false;
        } else if (newState == Player.STATE_ENDED && controller.host.currentChannel != null) {
            LivePlaybackController live = controller.livePlayback;
            live.cancelPendingTask();
            controller.resumeOnReady = false;
            AppState host = controller.host;
            boolean onDemand = PlayerHost.isOnDemand(host.currentChannel);
            long now = SystemClock.elapsedRealtime();
            long position = player.getCurrentPosition();
            // An on-demand item ending again at the same spot shortly after the last end is left alone.
            boolean freshEnd = !onDemand || now - controller.lastEndTime >= 10000L || Math.abs(position - controller.lastEndPosition) >= 3000L;
            // Both values update on every end, so each end is compared with the one just before
            // it.
            controller.lastEndTime = now;
            controller.lastEndPosition = position;
            if (freshEnd) {
                if (onDemand) {
                    player.seekTo(position);
                    player.prepare();
                    player.play();
                } else {
                    ChannelInfo current;
                    boolean switched = false;
                    // The TS fallback is tried only if the failed URL is the channel's main URL,
                    // an alternate URL exists, and the stream ended within its first 60 s.
                    // Otherwise, or when the fallback does not apply, a reconnect is scheduled.
                    if (live.currentUrl.equals(host.currentChannel.url) && (current = host.currentChannel).tsUrl != null && position < 60000L) {
                        boolean allowCrossProtocolRedirects = host.allowCrossProtocolRedirects;
                        WorkingFormatSaver formatSaver = new WorkingFormatSaver(controller, 2);
                        DeferredActionRunnable onFallback = new DeferredActionRunnable(controller, 7);
                        switched = controller.livePlayback.fallbackToTs(current, player, allowCrossProtocolRedirects, controller.fallbackRunnable, formatSaver, onFallback);
                    }
                    if (!switched) {
                        ChannelInfo ended = host.currentChannel;
                        boolean allowCrossProtocolRedirects = host.allowCrossProtocolRedirects;
                        String reason = "live_stream_ended_pos_" + position;
                        StartTimeoutCancelTask onExhausted = new StartTimeoutCancelTask(this, 0);
                        DeferredActionRunnable onRetry = new DeferredActionRunnable(controller, 2);
                        controller.livePlayback.scheduleReconnect(ended, player, allowCrossProtocolRedirects, reason, true, onExhausted, onRetry);
                    }
                }
            }
        } else if (newState == Player.STATE_IDLE || newState == Player.STATE_ENDED) {
            controller.livePlayback.cancelPendingTask();
            controller.resumeOnReady = false;
        }

        // Stored last, so the checks above compare against the previous state.
        controller.lastPlaybackState = newState;
        controller.bindPlayerControls(player);
        PlayerHost.logStats(controller, player);
        controller.updateDebugOverlay();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        controller.livePlayback.cancelPendingTask();
        controller.resumeOnReady = false;
        LivePlaybackController live = controller.livePlayback;
        boolean reachedReady = live.reachedReady;
        AppState host = controller.host;
        // Until the ready state was reached, the TS fallback goes first. A true result means it took
        // over and nothing else runs.
        if (!reachedReady) {
            ChannelInfo failing = host.currentChannel;
            boolean allowCrossProtocolRedirects = host.allowCrossProtocolRedirects;
            WorkingFormatSaver formatSaver = new WorkingFormatSaver(controller, 1);
            DeferredActionRunnable onFallback = new DeferredActionRunnable(controller, 3);
            if (live.fallbackToTs(failing, this.player, allowCrossProtocolRedirects, controller.fallbackRunnable, formatSaver, onFallback)) {
                return;
            }
        }

        Throwable cause = error;
        int errorCode = error.errorCode;
        // Falling behind the live window is recovered in place, without touching retryCount.
        if (errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            Log.i("NovaLivePlayback", "Recovering in-place from behind live window");
            // Seek to the default position of the current item.
            player.seekToDefaultPosition();
            player.prepare();
            player.play();
            return;
        }

        ChannelInfo current = host.currentChannel;
        MainActivity activity = controller.activity;
        // Only live channels get the reconnect classification below. On-demand items go straight
        // to the generic retry.
        if (current != null && !PlayerHost.isOnDemand(current)) {
            int responseCode;
            Throwable link = cause;
            // The first InvalidResponseCodeException in the cause chain supplies responseCode. If
            // there is none, it is -1.
            while (true) {
                if (link == null) {
                    responseCode = -1;
                    break;
                }
                if (link instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) link).responseCode;
                    break;
                }
                link = link.getCause();
            }

            // Collects every message in the chain, plus the response message and at most 4096 bytes
            // of the response body decoded as UTF-8.
            StringBuilder details = new StringBuilder();

            for (Throwable next = cause; next != null; next = next.getCause()) {
                if (next.getMessage() != null) {
                    details.append(next.getMessage()).append(' ');
                }

                if (next instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) next;
                    if (httpError.responseMessage != null) {
                        details.append(httpError.responseMessage).append(' ');
                    }

                    if (httpError.responseBody != null) {
                        details.append(new String(httpError.responseBody, 0, Math.min(httpError.responseBody.length, 4096), StandardCharsets.UTF_8)).append(' ');
                    }
                }
            }

            // The username and password pass through redact in raw and Uri-encoded forms, with null
            // treated as "". The text is then lowercased with Locale.ROOT, so the phrase matching does not
            // depend on the device locale.
            String redactedError = PlayerHost.redact(PlayerHost.redact(details.toString(), host.username), host.password);
            String username = host.username;
            redactedError = PlayerHost.redact(redactedError, Uri.encode(username == null ? "" : username));
            String password = host.password;
            redactedError = PlayerHost.redact(redactedError, Uri.encode(password != null ? password : "")).toLowerCase(Locale.ROOT);
            if (responseCode == 429 || redactedError.contains("max connection") || redactedError.contains("maximum connection")
                    || redactedError.contains("too many connection") || redactedError.contains("connection limit")
                    || redactedError.contains("maximum clients") || redactedError.contains("max clients")
                    || redactedError.contains("concurrent connection") || redactedError.contains("limit exceeded")) {
                Toast.makeText(activity, "The provider has reached its connection limit. Retrying shortly.", Toast.LENGTH_LONG).show();
                // Connection limits use a fixed 2500 ms delay before the reconnect.
                live.nextReconnectDelayMs = 2500L;

                ChannelInfo retried = host.currentChannel;
                boolean allowCrossProtocolRedirects = host.allowCrossProtocolRedirects;
                String reason = "connection_limit_http_" + responseCode;
                StartTimeoutCancelTask onExhausted = new StartTimeoutCancelTask(this, 1);
                DeferredActionRunnable onRetry = new DeferredActionRunnable(controller, 4);
                controller.livePlayback.scheduleReconnect(retried, player, allowCrossProtocolRedirects, reason, false, onExhausted, onRetry);
                return;
            }

            if (responseCode >= 500 && responseCode <= 599 || responseCode == 408) {
                ChannelInfo retried = host.currentChannel;
                boolean allowCrossProtocolRedirects = host.allowCrossProtocolRedirects;
                String reason = "http_" + responseCode;
                StartTimeoutCancelTask onExhausted = new StartTimeoutCancelTask(this, 2);
                DeferredActionRunnable onRetry = new DeferredActionRunnable(controller, 5);
                controller.livePlayback.scheduleReconnect(retried, player, allowCrossProtocolRedirects, reason, false, onExhausted, onRetry);
                return;
            }

            // Network connection failures and timeouts always reach the reconnect below. Other 2xxx
            // (I/O) codes reach it only if the chain holds a socket, DNS, TLS, EOF or HTTP data
            // source exception. Everything else falls through to the generic retry after this block.
            reconnect:
            {
                transientError:
                {
                    if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                        if (responseCode != 408 && responseCode != 429 && (responseCode < 500 || responseCode > 599)) {
                            break reconnect;
                        }
                    } else if (errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                            && errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                        if (errorCode >= 2000 && errorCode < 3000) {
                            for (Throwable next = cause; next != null; next = next.getCause()) {
                                if (next instanceof SocketTimeoutException || next instanceof SocketException
                                        || next instanceof UnknownHostException || next instanceof SSLException
                                        || next instanceof EOFException || next instanceof HttpDataSource.HttpDataSourceException) {
                                    break transientError;
                                }
                            }
                        }
                        break reconnect;
                    }
                }

                ChannelInfo retried = host.currentChannel;
                boolean allowCrossProtocolRedirects = host.allowCrossProtocolRedirects;
                String reason;
                reasonFound:
                {
                    // The reason is chosen in order: an HTTP code, then a connection timeout, then
                    // the first matching exception in the chain, then io_error_ with the code. A
                    // connection failure gives network_failed.
                    if (responseCode > 0) {
                        reason = "http_" + responseCode;
                    } else if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                        reason = "network_timeout";
                    } else if (errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                        for (; cause != null; cause = cause.getCause()) {
                            if (cause instanceof SocketTimeoutException) {
                                reason = "socket_timeout";
                                break reasonFound;
                            }

                            if (cause instanceof UnknownHostException) {
                                reason = "dns_unresolved";
                                break reasonFound;
                            }

                            if (cause instanceof SSLException) {
                                reason = "tls_failure";
                                break reasonFound;
                            }

                            if (cause instanceof EOFException) {
                                reason = "stream_eof";
                                break reasonFound;
                            }

                            if (cause instanceof SocketException) {
                                reason = "socket_error";
                                break reasonFound;
                            }
                        }
                        reason = "io_error_" + errorCode;
                    } else {
                        reason = "network_failed";
                    }
                }

                StartTimeoutCancelTask onExhausted = new StartTimeoutCancelTask(this, 3);
                DeferredActionRunnable onRetry = new DeferredActionRunnable(controller, 6);
                controller.livePlayback.scheduleReconnect(retried, player, allowCrossProtocolRedirects, reason, false, onExhausted, onRetry);
                return;
            }
        }

        controller.handler.removeCallbacks(controller.timeoutRunnable);
        int retries = controller.retryCount;
        // At most two generic retries, shown as (1/2) and (2/2). Codes from 4000 to 4999 are never
        // retried and go straight to the final message.
        if (retries < 2 && (errorCode < 4000 || errorCode >= 5000)) {
            controller.retryCount = retries + 1;
            Toast.makeText(activity, "Playback problem, retrying (" + controller.retryCount + "/2)...", Toast.LENGTH_SHORT).show();
            player.prepare();
            player.play();
            return;
        }

        String message;
        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            message = "The server refused this video (not available or login limit reached).";
        } else if (errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                && errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            boolean movie = this.onDemandItem;
            // onDemandItem switches to the movie wording for codes 4004 and 4005.
            message = errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                    ? movie
                    ? "This movie's video format exceeds this device's capabilities. Try a lower-resolution version, if available."
                    : "This video's format exceeds this device's capabilities."
                    : errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    ? movie ? "This movie uses a video format this device cannot play. Try another version, if available."
                    : "This video uses a format this device cannot play."
                    : errorCode >= 4000 && errorCode < 5000 ? "This video could not be decoded on this device."
                    : "This video could not be played.";
        } else {
            message = "Network problem. Check your internet connection.";
        }
        Toast.makeText(activity, message.concat(" Press Back and try another title."), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands availableCommands) {
        this.controller.bindPlayerControls(this.player);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        Iterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
        boolean hasVideo = false;
        boolean videoSupported = false;
        String format = "";

        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            // The toast appears only when some video group exists and none is both
            // selected and supported. The format text comes from the first such group that has
            // at least one entry.
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                hasVideo = true;
                if (group.isSelected() && group.isSupported()) {
                    videoSupported = true;
                }

                if (format.isEmpty() && group.length > 0) {
                    Format first = group.getTrackFormat(0);
                    format = first.width + "x" + first.height + " " + first.sampleMimeType;
                }
            }
        }

        if (hasVideo && !videoSupported) {
            Toast.makeText(this.controller.activity, "This device cannot decode the video (" + format + "). Audio only.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
        this.controller.updateDebugOverlay();
        PlayerHost.logStats(this.controller, this.player);
    }

    @Override
    public final void onRenderedFirstFrame() {
        ChannelInfo current = controller.host.currentChannel;
        // History is recorded only when this event belongs to the channel still current, and never
        // for on-demand items.
        if (current == channel && !this.onDemandItem) {
            HistoryStore store = controller.positionStore;
            if (store != null) {
                String channelName = channel.name;
                TaggedHelper settings = controller.activity.accountScreen.store;
                // With no settings object, last_service is recorded as "".
                String lastService = settings == null ? "" : ((SharedPreferences) settings.target).getString("last_service", "");
                store.record(channel.key, channelName, channel.url, lastService, channel.logo, channel.group, false);
            }
        }

        // lastStartTime is zeroed after logging, so each tap is timed at most once.
        if (controller.lastStartTime > 0L) {
            Log.i("NovaPerformance", "channel_tap_to_first_frame_ms=" + (SystemClock.elapsedRealtime() - controller.lastStartTime));
            controller.lastStartTime = 0L;
        }

    }
}
