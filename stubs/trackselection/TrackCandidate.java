// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public class TrackCandidate implements Comparable {
    public int trackIndex;
    public int groupIndex;
    public Object reason;
    public int getSupport() { return 0; }
    public boolean isCompatibleWith(TrackCandidate other) { return false; }
    public int compareCandidate(TrackCandidate other) { return 0; }
    public int compareTo(Object other) { return 0; }
}
