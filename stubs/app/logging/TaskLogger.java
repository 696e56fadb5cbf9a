// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.logging;

public class TaskLogger {
    public static void log(app.playback.AppServices task, app.playback.TaskQueue queue, String message) {}
    public static String formatDuration(long nanos) { return null; }
}
