// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package entries;

public class IndexedEntry {
    public IndexedEntry item;
    public int index;
}
