/*
 * Runnable with two jobs picked by the constructor: the preferences constructor sets mode 0, which
 * refreshes the stored sports-event list, and the dispatcher constructor sets mode 1, which
 * reports a rendered video frame to the player's analytics and listeners. owner and callback are
 * held as Object and cast back in run according to mode, so each mode works only with the objects
 * its own constructor took.
 */
package app.playback2;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import media.analytics.AnalyticsCollector;
import media.player.ExoPlayerImpl;
import media.player.PlayerListenerEvent;
import media.player.RenderedFirstFrameEvent;
import media.player.VideoEventDispatcher;

public final class EventRefreshTask implements Runnable {
    public final int mode;
    public final long timestamp;
    public final Object owner;
    public final Object callback;

    public EventRefreshTask(long timestamp, SharedPreferences prefs, DeferredAction callback) {
        this.mode = 0;
        this.timestamp = timestamp;
        this.owner = prefs;
        this.callback = callback;
    }

    public EventRefreshTask(VideoEventDispatcher owner, Object callback, long time) {
        this.mode = 1;
        this.owner = owner;
        this.callback = callback;
        this.timestamp = time;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                refreshEvents();
                return;
            default:
                dispatchPlayerEvent();
                return;
        }
    }

    private void dispatchPlayerEvent() {
        VideoEventDispatcher dispatcher = (VideoEventDispatcher) owner;
        ExoPlayerImpl player = dispatcher.listener.player;
        AnalyticsCollector analyticsCollector = player.analyticsCollector;
        EventTime eventTime = analyticsCollector.readingPeriodEventTime();
        analyticsCollector.sendEvent(eventTime, 26, new RenderedFirstFrameEvent(eventTime, callback, timestamp));
        // Listeners hear of the frame only when the callback is the player's current video output;
        // analytics receives the event either way.
        if (player.videoOutput == callback) {
            PlayerListenerEvent event = new PlayerListenerEvent(12);
            player.listeners.sendEvent(26, event);
        }
    }

    private void refreshEvents() {
        long now = timestamp;
        SharedPreferences prefs = (SharedPreferences) owner;
        DeferredAction done = (DeferredAction) callback;
        try {
            try {
                JSONArray collected = new JSONArray();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Today and tomorrow (UTC), each fetched for the first four sport groups.
                String[] dates = new String[]{dateFormat.format(new Date(now)), dateFormat
                        .format(new Date(now + 86_400_000L))};
                // Counts groups whose fetch threw; a failed group does not stop the remaining
                // groups or dates.
                int failures = 0;
                for (String date : dates) {
                    String[] groups = IptvUtils.SPORT_GROUPS;
                    // SPORT_GROUPS must hold at least four entries, and entries past the fourth
                    // are never fetched.
                    for (int groupIndex = 0; groupIndex < 4; groupIndex++) {
                        String group = groups[groupIndex];
                        try {
                            IptvUtils.fetchEvents(date, group, collected);
                        } catch (Exception groupFailed) {
                            failures++;
                        }
                        // The cap ends only the group loop for the current date, so tomorrow's
                        // first group is still fetched after today's events reach 2000.
                        if (collected.length() >= 2000) break;
                    }
                }
                // Keeps the previously stored events when nothing came back and at least one fetch
                // failed; an empty result with no failures is still stored and indexed.
                if (collected.length() == 0 && failures > 0) return;
                prefs.edit().putLong("fetched_at", System.currentTimeMillis())
                        .putString("events", collected.toString()).apply();
                TitleMatcher.rebuildIndex(IptvUtils.parseSportsEvents(collected.toString()));
                // Runs only after the events were saved and TitleMatcher's index was rebuilt.
                done.run();
            } catch (Exception
                    | OutOfMemoryError failure) {
                Log.w("NovaSports", "Could not refresh today's sports events.", failure);
            }
        } finally {
            // Clears the running flag on every exit, including the early return and a caught
            // OutOfMemoryError.
            IptvUtils.sportsRefreshRunning = false;
        }
    }
}
