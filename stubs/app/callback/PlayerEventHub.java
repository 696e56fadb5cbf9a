// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.callback;

public class PlayerEventHub {
    public EventTime currentEventTime() { return null; }
    public void sendEvent(EventTime eventTime, int eventId, Object event) {}
}
