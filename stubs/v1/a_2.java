// Compile-only stand-in for library internals (copied library code); nothing runs it.
package v1;

public class a_2 {
    public static void d(Object value, String expression) {}
    public static void e(Object value, String name) {}
}
