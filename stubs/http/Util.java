// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package http;

public class Util {
    public static String clientName;
    public static byte[] EMPTY_BYTES;
}
