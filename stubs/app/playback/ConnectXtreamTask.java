// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.playback;

public class ConnectXtreamTask {
    public static java.util.logging.Logger logger;
    public app.core.TaskBackend backend;
    public AppServices nextTask() { return null; }
    public static void runTask(ConnectXtreamTask runner, AppServices task) {}
}
