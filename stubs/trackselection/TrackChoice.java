// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public class TrackChoice {
    public int compareChoice(TrackChoice other) { return 0; }
}
