// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package media.hls;

public class MediaChunk {
    public Object playlistUrl;
}
