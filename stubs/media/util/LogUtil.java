// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.util;

public class LogUtil {
    public static int combine(int format, int adaptive, int tunneling, int hardware) { return 0; }
}
