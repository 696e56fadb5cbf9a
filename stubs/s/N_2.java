// Compile-only stand-in for library internals (copied library code); nothing runs it.
package s;

public class N_2 {
    public long e;
    public int b(long positionUs) { return 0; }
}
