// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.media;

public class ProgramEntry implements Comparable<ProgramEntry> {
    public int periodIndex;
    public int groupIndex;
    public int streamIndex;
    public int compareTo(ProgramEntry other) { return 0; }
}
