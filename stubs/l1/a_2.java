// Compile-only stand-in for library internals (copied library code); nothing runs it.
package l1;

public class a_2 {
    public Object h;
    public Object i;
}
