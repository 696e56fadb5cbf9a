// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.hls;

public class MediaChunk {
    public Object playlistUrl;
}
