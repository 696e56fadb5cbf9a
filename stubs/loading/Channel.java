// Compile-only stand-in for library internals (copied library code); nothing runs it.
package loading;

public class Channel {
    public float score;
    public int index;
}
