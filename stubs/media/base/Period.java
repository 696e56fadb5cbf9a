// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.base;

public class Period {
    public long positionInWindowUs;
}
