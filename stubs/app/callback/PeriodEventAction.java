// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.callback;

public class PeriodEventAction {
    public PeriodEventAction(EventTime eventTime, media.player.Request counters, int type) {}
}
