// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class PlaybackSnapshot {
    public media.base.Timeline timeline;
    public media.source.MediaPeriodId periodId;
    public long requestedContentPositionUs;
    public long discontinuityStartPositionUs;
}
