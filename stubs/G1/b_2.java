// Compile-only stand-in for library internals (copied library code); nothing runs it.
package G1;

public class b_2 {
    public static void n(int value, String message, String tag) {}
}
