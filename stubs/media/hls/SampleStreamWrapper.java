// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.hls;

public class SampleStreamWrapper implements androidx.media3.exoplayer.source.SequenceableLoader {
    public long getBufferedPositionUs() { return 0; }
    public long getNextLoadPositionUs() { return 0; }
    public boolean continueLoading(androidx.media3.exoplayer.LoadingInfo loadingInfo) { return false; }
    public boolean isLoading() { return false; }
    public void reevaluateBuffer(long positionUs) {}
    public androidx.media3.exoplayer.source.TrackGroupArray trackGroups;
    public app.core.TaggedHelper callback;
    public void assertPrepared() {}
}
