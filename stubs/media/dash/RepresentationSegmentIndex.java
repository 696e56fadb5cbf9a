// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public interface RepresentationSegmentIndex {
    String getBaseUrl();
    long getSegmentNum(long segmentIndex);
    long getSegmentCount(long playbackPositionUs, long offsetUs);
    RepresentationSegmentIndex getIndex();
    androidx.media3.exoplayer.dash.manifest.RangedUri getRangeIndex();
    boolean isExplicit();
    long getSegmentIndexAt(long timeUs, long presentationTimeMs);
    long getLastSegmentNum();
    long getTimeUs(long segmentNum);
    long getDurationUs(long segmentIndex, long presentationTimeMs);
    long getSegmentsAfter(long segmentIndex, long presentationTimeMs);
    long getNextSegmentStartUs(long playbackPositionUs, long renderTimeMs);
    androidx.media3.exoplayer.dash.manifest.RangedUri getSegmentUrl(long index);
}
