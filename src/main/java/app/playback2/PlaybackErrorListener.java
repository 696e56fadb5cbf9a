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
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import tv.nova.player.MainActivity;

/**
 * Player event listener bound to one channel. cached selects the movie wording in error messages
 * and keeps the item out of history.
 */
public final class PlaybackErrorListener implements s.I_2 {
    public final PlaybackController controller;
    public final ChannelInfo channel;
    public final boolean cached;
    public final z.y_2 player;

    public PlaybackErrorListener(PlaybackController controller, ChannelInfo channel, boolean cached, z.y_2 player) {
        this.controller = controller;
        this.channel = channel;
        this.cached = cached;
        this.player = player;
    }

    @Override
    public final void A(List list) {
    }

    @Override
    public final void B(int value, boolean enabled) {
    }

    @Override
    public final void C(int reason, boolean playWhenReady) {
        PlaybackController controller = this.controller;
        z.y_2 player = this.player;
        // Play turned off for a reason other than 1, 2 or 3: states 2 and 3 call j() at once. Any
        // other state sets resumeOnReady, so reaching state 3 in c() calls j() then.
        if (!playWhenReady && reason != 1 && reason != 2 && reason != 3) {
            int playbackState = player.E();
            if (playbackState == 2 || playbackState == 3) {
                player.j();
                return;
            } else {
                controller.resumeOnReady = true;
                return;
            }
        }
        // In every other case, resumeOnReady stays set only while play is requested and the state
        // is 2.
        controller.resumeOnReady = playWhenReady && player.E() == 2;
    }

    @Override
    public final void D(int reason, s.J_2 oldPosition, s.J_2 newPosition) {
    }

    @Override
    public final void E(boolean enabled) {
    }

    @Override
    public final void F(s.w_2 item, int reason) {
    }

    @Override
    public final void a(int value) {
    }

    @Override
    public final void c(int newState) {
        PlaybackController controller = this.controller;
        // A drop from state 3 to 2 on a live channel counts as a rebuffer.
        if (newState == 2 && controller.lastPlaybackState == 3) {
            ChannelBrowser host = controller.host;
            ChannelInfo current = host.currentChannel;
            if (current != null && !PlaybackController.isOnDemand(current)) {
                controller.rebuffers++;
                ChannelInfo stalled = host.currentChannel;
                MainActivity activity = controller.activity;
                if (PlaybackFormats.getSmoothnessProfile(activity) == 3) {
                    long now = SystemClock.elapsedRealtime();
                    ArrayList history = controller.history;
                    history.add(Long.valueOf(now));
                    // The loop walks backwards, so a removal never shifts an index not yet
                    // visited.
                    for (int idx = history.size() - 1; idx >= 0; idx--) {
                        if (now - (Long) history.get(idx) > 180000L) {
                            history.remove(idx);
                        }
                    }
                    // Two stalls within 180 s raise fallbackMode, up to 2. Stalls at 0 s and 100 s
                    // raise it. Stalls at 0 s and 200 s do not, because the first is pruned.
                    // Clearing history means each further step needs two new stalls.
                    if (history.size() >= 2 && controller.fallbackMode < 2) {
                        ++controller.fallbackMode;
                        history.clear();
                        // fallbackMode is at most 2 here, so profiles needs at least three
                        // entries.
                        String profileName = PlaybackFormats.profiles[controller.fallbackMode].label;
                        Toast.makeText(activity, "Auto smoothness raised to " + profileName + " for this session; applies on the next channel.", Toast.LENGTH_LONG).show();
                        Log.d("NovaLivePlayback", "autoSmoothness=" + profileName + " after repeated stalls on " + stalled.name);
                    }
                }
            }
        }
        z.y_2 player = this.player;
        if (newState == 2) {
            controller.playerHolder.cancelRetry();
            controller.resumeOnReady = player.D();
        } else if (newState == 3) {
            // Reaching state 3 resets retryCount, which gives the generic retry budget in j() two
            // fresh attempts.
            controller.retryCount = 0;
            LivePlaybackController live = controller.playerHolder;
            live.stopped = true;
            Handler mainHandler = live.mainHandler;
            if (live.pendingTask != null) {
                mainHandler.removeCallbacks(live.pendingTask);
            }
            live.pendingTask = null;
            live.cancelRetry();
            // The follow-up action 15 s later is scheduled only when earlier attempts or a first
            // failure time were recorded.
            if (live.attempts != 0 || live.firstFailureMs != 0L) {
                mainHandler.postDelayed(live.retryTask = new A.ScheduledAction(live, 12), 15000L);
            }

            PlaybackController.saveWorkingFormat(controller, controller.host.currentChannel, live.failedUrl);
            Handler handler = controller.handler;
            // Both pending timers are dropped once state 3 is reached.
            handler.removeCallbacks(controller.timeoutRunnable);
            handler.removeCallbacks(controller.fallbackRunnable);
            if (controller.resumeOnReady && !player.D()) {
                player.j();
            }
            controller.resumeOnReady = false;
        } else if (newState == 4 && controller.host.currentChannel != null) {
            LivePlaybackController live = controller.playerHolder;
            live.cancelRetry();
            controller.resumeOnReady = false;
            ChannelBrowser host = controller.host;
            boolean onDemand = PlaybackController.isOnDemand(host.currentChannel);
            long now = SystemClock.elapsedRealtime();
            long position = player.x();
            // An on-demand item ending again at the same spot shortly after the last end is left alone.
            int repeatedEnd = !onDemand || now - controller.lastSeekTime >= 10000L || Math.abs(position - controller.lastSavedPosition) >= 3000L ? 0 : 1;
            // Both values update on every end, so each end is compared with the one just before
            // it.
            controller.lastSeekTime = now;
            controller.lastSavedPosition = position;
            if (repeatedEnd == 0) {
                if (onDemand) {
                    player.l(5, position);
                    player.L();
                    player.j();
                } else {
                    ChannelInfo current;
                    // The TS fallback is tried only if the failed URL is the channel's main URL,
                    // an alternate URL exists, and the stream ended within its first 60 s.
                    // Otherwise a reconnect is scheduled.
                    if (live.failedUrl.equals(host.currentChannel.url) && (current = host.currentChannel).altUrl != null && position < 60000L) {
                        boolean isRefreshing = host.isRefreshing;
                        PlayerErrorReporter reporter = new PlayerErrorReporter(controller, 2);
                        DeferredActionRunnable onFallback = new DeferredActionRunnable(controller, 7);
                        z.y_2 target = this.player;
                        controller.playerHolder.fallbackToTs(current, target, isRefreshing, controller.fallbackRunnable, reporter, onFallback);
                    } else {
                        ChannelInfo ended = host.currentChannel;
                        boolean isRefreshing = host.isRefreshing;
                        String reason = G1.LogUtil.withPosition("live_stream_ended_pos_", position);
                        ControlsHideTask onReconnect = new ControlsHideTask(this, 0);
                        DeferredActionRunnable onGiveUp = new DeferredActionRunnable(controller, 2);
                        z.y_2 target = this.player;
                        controller.playerHolder.scheduleReconnect(ended, target, isRefreshing, reason, true, onReconnect, onGiveUp);
                    }
                }
            }
        } else if (newState == 1 || newState == 4) {
            controller.playerHolder.cancelRetry();
            controller.resumeOnReady = false;
        }

        // Stored last, so the checks above compare against the previous state.
        controller.lastPlaybackState = newState;
        controller.bindPlayerControls(player);
        PlaybackController.logStats(controller, player);
        controller.updateDebugOverlay();
    }

    @Override
    public final void d(int value) {
    }

    @Override
    public final void f(u.c_2 cues) {
    }

    @Override
    public final void i(s.a0 value) {
    }

    @Override
    public final void j(s.E_2 error) {
        PlaybackController controller = this.controller;
        controller.playerHolder.cancelRetry();
        controller.resumeOnReady = false;
        LivePlaybackController live = controller.playerHolder;
        boolean stopped = live.stopped;
        ChannelBrowser host = controller.host;
        // Unless stopped, the TS fallback goes first. A true result means it took over and nothing
        // else runs.
        if (!stopped) {
            ChannelInfo failing = host.currentChannel;
            boolean isRefreshing = host.isRefreshing;
            PlayerErrorReporter reporter = new PlayerErrorReporter(controller, 1);
            DeferredActionRunnable onFallback = new DeferredActionRunnable(controller, 3);
            if (live.fallbackToTs(failing, this.player, isRefreshing, controller.fallbackRunnable, reporter, onFallback)) {
                return;
            }
        }

        Throwable cause = error;
        int errorCode = error.h;
        z.y_2 player = this.player;
        // Code 1002 is recovered in place, without touching retryCount.
        if (errorCode == 1002) {
            Log.i("NovaLivePlayback", "Recovering in-place from behind live window");
            // Seek to the default position of the current item.
            player.k(player.v(), -9223372036854775807L, false);
            player.L();
            player.j();
            return;
        }

        ChannelInfo current = host.currentChannel;
        MainActivity activity = controller.activity;
        // Only live channels get the reconnect classification below. On-demand items go straight
        // to the generic retry.
        if (current != null && !PlaybackController.isOnDemand(current)) {
            int responseCode;
            Throwable link = cause;
            // The first x.v_2 in the cause chain supplies responseCode. If there is none, it is
            // -1.
            while (true) {
                if (link == null) {
                    responseCode = -1;
                    break;
                }
                if (link instanceof x.v_2) {
                    responseCode = ((x.v_2) link).k;
                    break;
                }
                link = link.getCause();
            }

            // Collects every message in the chain, plus l and at most 4096 bytes of m decoded as
            // UTF-8.
            StringBuilder details = new StringBuilder();

            for (Throwable next = cause; next != null; next = next.getCause()) {
                if (next.getMessage() != null) {
                    details.append(next.getMessage()).append(' ');
                }

                if (next instanceof x.v_2) {
                    x.v_2 httpError = (x.v_2) next;
                    if (httpError.l != null) {
                        details.append(httpError.l).append(' ');
                    }

                    if (httpError.m != null) {
                        details.append(new String(httpError.m, 0, Math.min(httpError.m.length, 4096), StandardCharsets.UTF_8)).append(' ');
                    }
                }
            }

            // Subtitle and URL pass through redact in raw and Uri-encoded forms, with null treated
            // as "". The text is then lowercased with Locale.ROOT, so the phrase matching does not
            // depend on the device locale.
            String redactedError = PlaybackController.redact(PlaybackController.redact(details.toString(), host.currentSubtitle), host.currentUrl);
            String subtitle = host.currentSubtitle;
            redactedError = PlaybackController.redact(redactedError, Uri.encode(subtitle == null ? "" : subtitle));
            String url = host.currentUrl;
            redactedError = PlaybackController.redact(redactedError, Uri.encode(url != null ? url : "")).toLowerCase(Locale.ROOT);
            if (responseCode == 429 || redactedError.contains("max connection") || redactedError.contains("maximum connection")
                    || redactedError.contains("too many connection") || redactedError.contains("connection limit")
                    || redactedError.contains("maximum clients") || redactedError.contains("max clients")
                    || redactedError.contains("concurrent connection") || redactedError.contains("limit exceeded")) {
                Toast.makeText(activity, "The provider has reached its connection limit. Retrying shortly.", Toast.LENGTH_LONG).show();
                // Connection limits use a fixed 2500 ms delay before the reconnect.
                live.nextDelayMs = Math.max(0L, 2500L);

                ChannelInfo retried = host.currentChannel;
                boolean isRefreshing = host.isRefreshing;
                String reason = G1.LogUtil.withCode(responseCode, "connection_limit_http_");
                ControlsHideTask onReconnect = new ControlsHideTask(this, 1);
                DeferredActionRunnable onGiveUp = new DeferredActionRunnable(controller, 4);
                z.y_2 target = this.player;
                controller.playerHolder.scheduleReconnect(retried, target, isRefreshing, reason, false, onReconnect, onGiveUp);
                return;
            }

            if (responseCode >= 500 && responseCode <= 599 || responseCode == 408) {
                ChannelInfo retried = host.currentChannel;
                boolean isRefreshing = host.isRefreshing;
                String reason = G1.LogUtil.withCode(responseCode, "http_");
                ControlsHideTask onReconnect = new ControlsHideTask(this, 2);
                DeferredActionRunnable onGiveUp = new DeferredActionRunnable(controller, 5);
                z.y_2 target = this.player;
                controller.playerHolder.scheduleReconnect(retried, target, isRefreshing, reason, false, onReconnect, onGiveUp);
                return;
            }

            // Errors 2001 and 2002 always reach the reconnect below. Other 2xxx codes reach it
            // only if the chain holds a socket, DNS, TLS, EOF or x.t_2 exception. Everything else
            // falls through to the generic retry after this block.
            reconnect:
            {
                transientError:
                {
                    if (errorCode == 2004) {
                        if (responseCode != 408 && responseCode != 429 && (responseCode < 500 || responseCode > 599)) {
                            break reconnect;
                        }
                    } else if (errorCode != 2001 && errorCode != 2002) {
                        if (errorCode >= 2000 && errorCode < 3000) {
                            for (Throwable next = cause; next != null; next = next.getCause()) {
                                if (next instanceof SocketTimeoutException || next instanceof SocketException
                                        || next instanceof UnknownHostException || next instanceof SSLException
                                        || next instanceof EOFException || next instanceof x.t_2) {
                                    break transientError;
                                }
                            }
                        }
                        break reconnect;
                    }
                }

                ChannelInfo retried = host.currentChannel;
                boolean isRefreshing = host.isRefreshing;
                String reason;
                reasonFound:
                {
                    // The reason is chosen in order: an HTTP code, then error 2002, then the first
                    // matching exception in the chain, then io_error_ with the code. Error 2001
                    // gives network_failed.
                    if (responseCode > 0) {
                        reason = G1.LogUtil.withCode(responseCode, "http_");
                    } else if (errorCode == 2002) {
                        reason = "network_timeout";
                    } else if (errorCode != 2001) {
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
                        reason = G1.LogUtil.withCode(errorCode, "io_error_");
                    } else {
                        reason = "network_failed";
                    }
                }

                ControlsHideTask onReconnect = new ControlsHideTask(this, 3);
                DeferredActionRunnable onGiveUp = new DeferredActionRunnable(controller, 6);
                z.y_2 target = this.player;
                controller.playerHolder.scheduleReconnect(retried, target, isRefreshing, reason, false, onReconnect, onGiveUp);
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
            player.L();
            player.j();
            return;
        }

        String message;
        if (errorCode == 2004) {
            message = "The server refused this video (not available or login limit reached).";
        } else if (errorCode != 2001 && errorCode != 2002) {
            boolean movie = this.cached;
            // cached switches to the movie wording for codes 4004 and 4005.
            message = errorCode == 4004
                    ? movie
                    ? "This movie's video format exceeds this device's capabilities. Try a lower-resolution version, if available."
                    : "This video's format exceeds this device's capabilities."
                    : errorCode == 4005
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
    public final void l(s.V_2 value) {
    }

    @Override
    public final void m(s.E_2 error) {
    }

    @Override
    public final void n(boolean enabled) {
    }

    @Override
    public final void o(s.H_2 value) {
        this.controller.bindPlayerControls(this.player);
    }

    @Override
    public final void p(int width, int height) {
    }

    @Override
    public final void q(int value) {
    }

    @Override
    public final void r(s.X_2 tracks) {
        g1.E_2 groups = tracks.a.listIterator(0);
        boolean hasVideo = false;
        boolean videoSupported = false;
        String format = "";

        while (groups.hasNext()) {
            s.W group = (s.W) groups.next();
            // The toast appears only when some group with b.c of 2 exists and none passes both c()
            // and d(). The format text comes from the first such group that has at least one
            // entry.
            if (group.b.c == 2) {
                hasVideo = true;
                if (group.c() && group.d()) {
                    videoSupported = true;
                }

                if (format.isEmpty() && group.a > 0) {
                    s.n_2 first = group.a(0);
                    format = first.u + "x" + first.v_3 + " " + first.n;
                }
            }
        }

        if (hasVideo && !videoSupported) {
            Toast.makeText(this.controller.activity, "This device cannot decode the video (" + format + "). Audio only.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public final void s(s.G_2 value) {
    }

    @Override
    public final void t(s.F_2 value) {
    }

    @Override
    public final void u(boolean enabled) {
        this.controller.updateDebugOverlay();
        PlaybackController.logStats(this.controller, this.player);
    }

    @Override
    public final void v(s.B_2 value) {
    }

    @Override
    public final void w() {
        PlaybackController controller = this.controller;
        ChannelInfo current = controller.host.currentChannel;
        ChannelInfo channel = this.channel;
        // History is recorded only when this event belongs to the channel still current, and never
        // for cached items.
        if (current == channel && !this.cached) {
            HistoryStore store = controller.historyStore;
            if (store != null) {
                String channelName = channel.name;
                B.TaggedHelper settings = (B.TaggedHelper) controller.activity.menuController.settings;
                // With no settings object, last_service is recorded as "".
                String lastService = settings == null ? "" : ((SharedPreferences) settings.target).getString("last_service", "");
                String epgId = channel.epgId;
                store.addEntry(channelName, channel.id, channel.category, lastService, channel.iconUrl, epgId, false);
            }
        }

        // lastStartTime is zeroed after logging, so each tap is timed at most once.
        if (controller.lastStartTime > 0L) {
            Log.i("NovaPerformance", "channel_tap_to_first_frame_ms=" + (SystemClock.elapsedRealtime() - controller.lastStartTime));
            controller.lastStartTime = 0L;
        }

    }

    @Override
    public final void y(boolean enabled) {
    }

    @Override
    public final void z(s.z_2 value) {
    }
}
