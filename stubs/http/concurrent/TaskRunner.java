// Compile-only stand-in for library internals (copied library code); nothing runs it.
package http.concurrent;

public class TaskRunner {
    public static java.util.logging.Logger logger;
    public RealBackend backend;
    public Task awaitTaskToRun() { return null; }
    public static void runTask(TaskRunner runner, Task task) {}
}
