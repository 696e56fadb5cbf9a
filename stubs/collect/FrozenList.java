// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class FrozenList {
    public static FrozenIterator EMPTY_ITERATOR;
    public static FrozenList copyOf(SourceList source) { return null; }
}
