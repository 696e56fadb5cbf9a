// Compile-only stand-in for library internals (copied library code); nothing runs it.
package http;

public class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public NamedThreadFactory(String name, boolean daemon) {}
    public Thread newThread(Runnable runnable) { return null; }
}
