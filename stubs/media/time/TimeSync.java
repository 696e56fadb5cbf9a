// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.time;

public class TimeSync {
    public static final Object lock = new Object();
    public static boolean initialized;
}
