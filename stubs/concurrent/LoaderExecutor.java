// Compile-only stand-in for library internals (copied library code); nothing runs it.
package concurrent;

public class LoaderExecutor {
    public java.util.concurrent.ExecutorService executor;
    public media.loading.Backoff policy;
    public LoaderExecutor(java.util.concurrent.ExecutorService executor, media.loading.Backoff policy) {}
    public void execute(Runnable runnable) {}
}
