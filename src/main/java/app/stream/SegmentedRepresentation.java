/*
 * Representation that serves as its own segment index, answering segment count, timing,
 * availability and URL queries from a multi-segment base. getIndex returns this object and
 * getIndexUri returns null, so segment lookups go straight to the base rather than to a separate
 * index. Each method except the availability-time one passes its arguments through unchanged.
 */
package app.stream;

import com.google.common.collect.ImmutableList;
import media.dash.MultiSegmentBase;
import media.dash.Representation;
import media.dash.RepresentationSegmentIndex;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.RangedUri;

import java.util.ArrayList;

/**
 * Every segment query is forwarded to segmentBase, the only state this class adds.
 */
public final class SegmentedRepresentation extends Representation implements RepresentationSegmentIndex {
    /**
     * This is the same object given to the superclass constructor, kept here with its concrete
     * type for the forwarding methods.
     */
    public final MultiSegmentBase segmentBase;
    public SegmentedRepresentation(Format format, ImmutableList baseUrls, MultiSegmentBase segmentBase, ArrayList descriptors) {
        super(format, baseUrls, segmentBase, descriptors);
        this.segmentBase = segmentBase;
    }
    @Override
    public final String getCacheKey() {return null;}
    
    @Override
    public final long getTimeUs(long segmentNum) {
        return this.segmentBase.segmentTimeUs(segmentNum);
    }
    
    @Override
    public final long getSegmentNum(long timeUs, long periodDurationUs) {
        return this.segmentBase.segmentNumAt(timeUs, periodDurationUs);
    }
    
    @Override
    public final RepresentationSegmentIndex getIndex() {
        return this;
    }
    
    @Override
    public final RangedUri getIndexUri() {
        return null;
    }
    
    @Override
    public final boolean isExplicit() {
        return this.segmentBase.isExplicit();
    }
    
    @Override
    public final long getDurationUs(long segmentNum, long periodDurationUs) {
        return this.segmentBase.segmentDurationUs(segmentNum, periodDurationUs);
    }
    
    /**
     * Numbering starts at the base's startNumber, which is not necessarily 0.
     */
    @Override
    public final long getFirstSegmentNum() {
        return this.segmentBase.startNumber;
    }
    
    @Override
    public final long getSegmentCount(long periodDurationUs) {
        return this.segmentBase.segmentCount(periodDurationUs);
    }
    
    @Override
    public final long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs) {
        return this.segmentBase.availableSegmentCount(periodDurationUs, nowUnixTimeUs);
    }
    
    @Override
    public final long getFirstAvailableSegmentNum(long periodDurationUs, long nowUnixTimeUs) {
        return this.segmentBase.firstAvailableSegmentNum(periodDurationUs, nowUnixTimeUs);
    }
    
    // Unknown when an explicit timeline is present; otherwise the end of the first not yet available segment.
    @Override
    public final long getNextSegmentAvailableTimeUs(long periodDurationUs, long nowUnixTimeUs) {
        MultiSegmentBase segmentBase = this.segmentBase;
        long value;
        if (segmentBase.timeline != null) {
            value = -9223372036854775807L;
        } else {
            // Example: with segment 10 first available and 5 segments available, next is 15. If
            // segment 15 starts at 30,000,000 µs, lasts 2,000,000 µs and the availability offset
            // is 0, the result is 32,000,000.
            final long first = segmentBase.firstAvailableSegmentNum(periodDurationUs, nowUnixTimeUs);
            final long next = segmentBase.availableSegmentCount(periodDurationUs, nowUnixTimeUs) + first;
            final long start = segmentBase.segmentTimeUs(next);
            value = segmentBase.segmentDurationUs(next, periodDurationUs) + start - segmentBase.availabilityOffsetUs;
        }
        return value;
    }
    
    @Override
    public final RangedUri getSegmentUrl(long segmentNum) {
        // This representation is passed along with the number, so the base can build the URL from
        // it.
        return this.segmentBase.segmentUrl(this, segmentNum);
    }
}
