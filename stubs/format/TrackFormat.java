// Compile-only stand-in for library internals (copied library code); nothing runs it.
package format;

public class TrackFormat {
    public int priority;
}
