// Compile-only stand-in for library internals (copied library code); nothing runs it.
package B;

public class o_2 {
    public o_2 c;
    public z.y_2 a;
}
