// Compile-only stand-in for library internals (copied library code); nothing runs it.
package z1;

public class k_2 {
    public int size() { return 0; }
    public java.util.Iterator iterator() { return null; }
    public Object c() { return null; }
}
