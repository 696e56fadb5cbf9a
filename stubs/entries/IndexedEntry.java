// Compile-only stand-in for library internals (copied library code); nothing runs it.
package entries;

public class IndexedEntry {
    public IndexedEntry item;
    public int index;
}
