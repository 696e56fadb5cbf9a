// Compile-only stand-in for library internals (copied library code); nothing runs it.
package L;

public class C_2 {
    public Object a;
    public int b;
    public int c;
    public int e;
}
