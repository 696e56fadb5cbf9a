// Compile-only stand-in for library internals (copied library code); nothing runs it.
package g1;

public class d0_2 {
    public static d0_2 n;
    public Object get(Object key) { return null; }
}
