// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package app.entries;

public class EntryTable {
    public EntryTable(int capacity) {}
}
