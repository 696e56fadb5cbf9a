// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.core;

public class GuideProvider {
    public static final Object lock = new Object();
    public static int refCount;
    public static java.util.concurrent.ExecutorService executor;
}
