// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class CompareChain {
    public static CompareChain fromResult(int result) { return null; }
    public CompareChain compareInts(int left, int right) { return null; }
    public CompareChain compareWith(Object left, Object right, java.util.Comparator comparator) { return null; }
    public int result() { return 0; }
}
