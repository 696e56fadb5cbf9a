// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.checks;

public class NullChecks {
    public static void checkParameter(Object value, String name) {}
}
