// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public class MultiSegmentBase {
    public Object timeline;
    public long availabilityOffsetUs;
    public long startNumber;
    public long segmentTimeUs(long segmentNum) { return 0; }
    public long segmentNumAt(long timeUs, long periodDurationUs) { return 0; }
    /**
     * Always false in this stub, whereas the library's MultiSegmentBase reports true whenever a
     * segment timeline is set.
     */
    public boolean isExplicit() { return false; }
    public long segmentDurationUs(long segmentNum, long periodDurationUs) { return 0; }
    public long segmentCount(long periodDurationUs) { return 0; }
    public long availableSegmentCount(long periodDurationUs, long nowUnixTimeUs) { return 0; }
    public long firstAvailableSegmentNum(long periodDurationUs, long nowUnixTimeUs) { return 0; }
    public androidx.media3.exoplayer.dash.manifest.RangedUri segmentUrl(app.stream.SegmentedRepresentation representation, long segmentNum) { return null; }
}
