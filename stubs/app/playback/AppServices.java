// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.playback;

public class AppServices {
    public TaskQueue queue;
}
