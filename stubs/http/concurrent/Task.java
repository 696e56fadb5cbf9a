// Compile-only stand-in for library internals (copied library code); nothing runs it.
package http.concurrent;

public class Task {
    public TaskQueue queue;
}
