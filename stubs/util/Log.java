// Compile-only stand-in for library internals (copied library code); nothing runs it.
package util;

public class Log {
    public static void warn(String tag, String message) {}
}
