// Compile-only stand-in for library internals (copied library code); nothing runs it.
package http;

public class Util {
    public static String clientName;
    public static byte[] EMPTY_BYTES;
}
