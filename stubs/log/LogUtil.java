// Compile-only stand-in for library internals (copied library code); nothing runs it.
package log;

public class LogUtil {
    public static decoding.ImageResult decodeToResult(Object decoder, byte[] data, int maxSize) { return null; }
}
