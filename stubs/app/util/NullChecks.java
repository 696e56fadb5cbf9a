// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.util;

public class NullChecks {
    public static void checkNotNull(Object value) {}
}
