// Compile-only stand-in for library internals (copied library code); nothing runs it.
package http.concurrent;

public class TaskQueue {
    public TaskRunner taskRunner;
}
