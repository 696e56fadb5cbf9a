// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.dispatch;

public interface DispatchHandler {
    void onTrackReleased(media.source.BufferMode wrapper);
}
