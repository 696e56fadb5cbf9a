// Compile-only stand-in for library internals (copied library code); nothing runs it.
package util;

public class StreamUtil {
    public static boolean inflate(ByteReader input, ByteReader output, java.util.zip.Inflater inflater) { return false; }
    public static int clamp(int value, int min, int max) { return 0; }
}
