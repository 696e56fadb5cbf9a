// Compile-only stand-in for library internals (copied library code); nothing runs it.
package net.tasks;

public class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public Thread newThread(Runnable runnable) { return null; }
}
