// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class ActiveChain {
    public static ActiveChain START;
    public ActiveChain compareWith(Object left, Object right, ValueOrder order) { return null; }
    public int result() { return 0; }
}
