// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class RenderedFirstFrameEvent {
    public RenderedFirstFrameEvent(app.callback.EventTime eventTime, Object output, long renderTimeMs) {}
}
