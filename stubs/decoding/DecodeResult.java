// Compile-only stand-in for library internals (copied library code); nothing runs it.
package decoding;

public class DecodeResult {
    public DecodeResult(java.util.List cues, long startTimeUs, long durationUs) {}
}
