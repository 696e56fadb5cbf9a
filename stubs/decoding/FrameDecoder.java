// Compile-only stand-in for library internals (copied library code); nothing runs it.
package decoding;

public interface FrameDecoder {
    int getTrackType();
    ImageResult decodeImage(byte[] data, int length, int maxSize);
    void decodeFrames(byte[] data, int length, int limit, DecodeOptions options, util.DecodeCallback callback);
    void onIdle();
}
