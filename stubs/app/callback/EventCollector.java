// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.callback;

public class EventCollector {
    public EventCollector queueTracker;
    public Object readingPeriodId;
    public void sendEvent(EventTime eventTime, int eventId, Object event) {}
    public EventTime eventTimeFor(media.source.MediaPeriodId periodId) { return null; }
}
