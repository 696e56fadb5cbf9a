// Compile-only stand-in for library internals (copied library code); nothing runs it.
package source;

public class TrackGroupList {
    public int length;
}
