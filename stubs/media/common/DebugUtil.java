// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.common;

public class DebugUtil {
    public static void warn(String tag, String message, Throwable throwable) {}
    public static void checkState(boolean expression) {}
}
