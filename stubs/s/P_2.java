// Compile-only stand-in for library internals (copied library code); nothing runs it.
package s;

public class P_2 {
    public boolean p() { return false; }
    public Object l(int periodIndex) { return null; }
    public N_2 f(int periodIndex, N_2 period, boolean setIds) { return null; }
    public int b(Object uid) { return 0; }
}
