// Compile-only stand-in for library internals (copied library code); nothing runs it.
package util;

public class Channel implements java.util.concurrent.ThreadFactory {
    public Channel(String name) {}
    public Thread newThread(Runnable runnable) { return null; }
}
