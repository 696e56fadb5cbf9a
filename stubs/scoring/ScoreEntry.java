// Compile-only stand-in for library internals (copied library code); nothing runs it.
package scoring;

public class ScoreEntry {
    public int score;
}
