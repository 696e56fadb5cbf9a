// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class VideoSizeChangedEvent {
    public VideoSizeChangedEvent(androidx.media3.common.VideoSize videoSize) {}
}
