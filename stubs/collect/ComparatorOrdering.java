// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class ComparatorOrdering extends Ordering {
    public ComparatorOrdering(java.util.Comparator comparator) {}
}
