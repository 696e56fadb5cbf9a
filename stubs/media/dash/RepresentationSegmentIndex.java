// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public interface RepresentationSegmentIndex extends DashSegmentIndex {
    String getCacheKey();
    RepresentationSegmentIndex getIndex();
    androidx.media3.exoplayer.dash.manifest.RangedUri getIndexUri();
}
