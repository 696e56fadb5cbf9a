// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.analytics;

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

public class AnalyticsCollector {
    public QueueTracker queueTracker;
    public EventTime readingPeriodEventTime() { return null; }
    public EventTime eventTimeFor(media.source.MediaPeriodId periodId) { return null; }
    public void sendEvent(EventTime eventTime, int eventId, Object event) {}

    public static class QueueTracker {
        public Object readingPeriodId;
    }
}
