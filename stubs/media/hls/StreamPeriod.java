// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.hls;

public class StreamPeriod {
    public int pendingPrepareCount;
    public SampleStreamWrapper[] streamWrappers;
    public androidx.media3.exoplayer.source.TrackGroupArray trackGroups;
    public StreamPeriod callback;
    public StreamPeriod playlistTracker;
    public java.util.Map playlistBundles;
    public void onPrepared(StreamPeriod period) {}
    public void onContinueLoadingRequested(StreamPeriod period) {}
}
