// Compile-only stand-in for library internals (copied library code); nothing runs it.
package G1;

public class i_2 {
    public static Object a;
}
