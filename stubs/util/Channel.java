// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package util;

public class Channel implements java.util.concurrent.ThreadFactory {
    public Channel(String name) {}
    public Thread newThread(Runnable runnable) { return null; }
}
