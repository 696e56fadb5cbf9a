// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.hls;

public class SampleStreamWrapper implements media.source.BufferMode {
    public androidx.media3.exoplayer.source.TrackGroupArray trackGroups;
    public app.core.TaggedHelper callback;
    public void assertPrepared() {}
}
