package app.stream;

import com.google.common.collect.ImmutableList;
import media.dash.MultiSegmentBase;
import media.dash.Representation;
import media.dash.RepresentationSegmentIndex;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.RangedUri;

import java.util.ArrayList;

/**
 * Every SegmentIndex query is forwarded to the timeline, the only state this class adds.
 */
public final class SegmentedRepresentation extends Representation implements RepresentationSegmentIndex {
    public final MultiSegmentBase index;
    public SegmentedRepresentation(Format format, ImmutableList baseUrls, MultiSegmentBase index, ArrayList descriptors) {
        super(format, baseUrls, index, descriptors);
        this.index = index;
    }
    @Override
    public final String getBaseUrl() {return null;}
    
    @Override
    public final long getSegmentNum(long segmentIndex) {
        return this.index.segmentTimeUs(segmentIndex);
    }
    
    @Override
    public final long getSegmentCount(long playbackPositionUs, long offsetUs) {
        return this.index.segmentNumAt(playbackPositionUs, offsetUs);
    }
    
    @Override
    public final RepresentationSegmentIndex getIndex() {
        // The representation serves as its own segment index.
        return this;
    }
    
    @Override
    public final RangedUri getRangeIndex() {
        return null;
    }
    
    @Override
    public final boolean isExplicit() {
        return this.index.isExplicit();
    }
    
    @Override
    public final long getSegmentIndexAt(long timeUs, long presentationTimeMs) {
        return this.index.segmentDurationUs(timeUs, presentationTimeMs);
    }
    
    @Override
    public final long getLastSegmentNum() {
        return this.index.startNumber;
    }
    
    @Override
    public final long getTimeUs(long segmentNum) {
        return this.index.segmentCount(segmentNum);
    }
    
    @Override
    public final long getDurationUs(long segmentIndex, long presentationTimeMs) {
        return this.index.availableSegmentCount(segmentIndex, presentationTimeMs);
    }
    
    @Override
    public final long getSegmentsAfter(long segmentIndex, long presentationTimeMs) {
        return this.index.firstAvailableSegmentNum(segmentIndex, presentationTimeMs);
    }
    
    // Unknown when an explicit timeline is present; otherwise the end of the first not yet available segment.
    @Override
    public final long getNextSegmentStartUs(long playbackPositionUs, long renderTimeMs) {
        MultiSegmentBase index = this.index;
        long value;
        if (index.timeline != null) {
            value = -9223372036854775807L;
        } else {
            final long first = index.firstAvailableSegmentNum(playbackPositionUs, renderTimeMs);
            // next is the number just past the available segments. With first 100 and count 5,
            // next is 105.
            final long next = index.availableSegmentCount(playbackPositionUs, renderTimeMs) + first;
            final long start = index.segmentTimeUs(next);
            // The end of segment 105 is its start plus its duration, shifted back by the
            // availability offset.
            value = index.segmentDurationUs(next, playbackPositionUs) + start - index.availabilityOffsetUs;
        }
        return value;
    }
    
    @Override
    public final RangedUri getSegmentUrl(long index) {
        return this.index.segmentUrl(this, index);
    }
}
