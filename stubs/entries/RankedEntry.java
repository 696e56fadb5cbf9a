// Compile-only stand-in for library internals (copied library code); nothing runs it.
package entries;

public class RankedEntry {
    public int rank;
    public int score;
    public String title;
    public String key;
}
