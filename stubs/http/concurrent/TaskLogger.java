// Compile-only stand-in for library internals (copied library code); nothing runs it.
package http.concurrent;

public class TaskLogger {
    public static void log(Task task, TaskQueue queue, String message) {}
    public static String formatDuration(long nanos) { return null; }
}
