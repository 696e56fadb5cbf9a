// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.hls;

public abstract class SampleStreamWrapper implements androidx.media3.exoplayer.source.SequenceableLoader {
    public androidx.media3.exoplayer.source.TrackGroupArray trackGroups;
    public app.core.TaggedHelper callback;
    public void assertPrepared() {}
}
