// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.common;

public class SearchWatcher {
    public static long toMs(long timeUs) { return 0; }
}
