// Compile-only stand-in for library internals (copied library code); nothing runs it.
package m1;

public class b_2 {
    public boolean hasNext() { return false; }
    public Object next() { return null; }
}
