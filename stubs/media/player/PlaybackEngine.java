// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package media.player;

public class PlaybackEngine {
    public app.callback.EventCollector eventCollector;
    public androidx.media3.common.VideoSize videoSize;
    public PlaybackEngine listenerSet;
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public boolean pendingDiscontinuity;
    public PlaybackSnapshot playbackInfo;
    public int maskingWindowIndex;
    public long maskingWindowPositionMs;
    public java.util.List sourceSnapshots;
    public media.base.Period period;
    public void send(int eventFlag, Object event) {}
    public void setSurface(android.view.Surface surface) {}
    public void updatePlaybackInfo(PlaybackSnapshot playbackInfo, int timelineChangeReason, boolean positionDiscontinuity, int positionDiscontinuityReason, long discontinuityWindowStartPositionUs, int ignored, boolean repeatCurrentMediaItem) {}
}
