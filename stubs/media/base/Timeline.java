// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.base;

public class Timeline {
    public boolean isEmpty() { return false; }
    public Period getPeriodByUid(Object uid, Period period) { return null; }
}
