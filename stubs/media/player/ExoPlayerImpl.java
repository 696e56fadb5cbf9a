// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class ExoPlayerImpl extends BasePlayer {
    public media.analytics.AnalyticsCollector analyticsCollector;
    public Object videoOutput;
    public ListenerSet listeners;
    public androidx.media3.common.VideoSize videoSize;
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public boolean pendingDiscontinuity;
    public PlaybackSnapshot playbackInfo;
    public int maskingWindowIndex;
    public long maskingWindowPositionMs;
    public java.util.List sourceSnapshots;
    public media.base.Period period;
    public media.selection.TrackSelectionParameters getSelectionParameters() { return null; }
    public void setSelectionParameters(media.selection.TrackSelectionParameters parameters) {}
    /**
     * Fixed false in this stub; the library's player returns the play-when-ready flag held in its
     * current playback info.
     */
    public boolean getPlayWhenReady() { return false; }
    public void updatePlayWhenReady(int playerCommand, int reason, boolean playWhenReady) {}
    public void setSurface(android.view.Surface surface) {}
    public void updatePlaybackInfo(PlaybackSnapshot playbackInfo, int timelineChangeReason, boolean positionDiscontinuity, int positionDiscontinuityReason, long discontinuityWindowStartPositionUs, int ignored, boolean repeatCurrentMediaItem) {}

    public static class ListenerSet {
        public void sendEvent(int eventFlag, Object event) {}
    }
}
