// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class RenderedFirstFrameEvent {
    public RenderedFirstFrameEvent(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {}
}
