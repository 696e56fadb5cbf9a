// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.common;

public class PlatformInfo {
    public static int sdkInt;
}
