// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.offline;

public class StreamKey implements Comparable<StreamKey> {
    public int periodIndex;
    public int groupIndex;
    public int streamIndex;
    public int compareTo(StreamKey other) { return 0; }
}
