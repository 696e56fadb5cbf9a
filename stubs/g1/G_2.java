// Compile-only stand-in for library internals (copied library code); nothing runs it.
package g1;

public class G_2 {
    public static E_2 i;
    public boolean isEmpty() { return false; }
    public int size() { return 0; }
    public Object get(int index) { return null; }
    public boolean contains(Object value) { return false; }
}
