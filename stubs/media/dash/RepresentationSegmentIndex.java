// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public interface RepresentationSegmentIndex {
    String getCacheKey();
    long getTimeUs(long segmentNum);
    long getSegmentNum(long timeUs, long periodDurationUs);
    RepresentationSegmentIndex getIndex();
    androidx.media3.exoplayer.dash.manifest.RangedUri getIndexUri();
    boolean isExplicit();
    long getDurationUs(long segmentNum, long periodDurationUs);
    long getFirstSegmentNum();
    long getSegmentCount(long periodDurationUs);
    long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs);
    long getFirstAvailableSegmentNum(long periodDurationUs, long nowUnixTimeUs);
    long getNextSegmentAvailableTimeUs(long periodDurationUs, long nowUnixTimeUs);
    androidx.media3.exoplayer.dash.manifest.RangedUri getSegmentUrl(long segmentNum);
}
