// Compile-only stand-in for library internals (copied library code); nothing runs it.
package entries;

public class TimedEntry {
    public long timestamp;
}
