// Compile-only stand-in for library internals (copied library code); nothing runs it.
package z;

public class v_2 {
    public y_2 a;
}
