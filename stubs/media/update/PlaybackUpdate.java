// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.update;

public class PlaybackUpdate {
    public int operationAcks;
    public boolean hasPositionDiscontinuity;
    public int discontinuityReason;
    public Object playbackInfo;
}
