// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.engine;

public class EngineJobFactory {
    public Object diskCacheExecutor;
    public Object sourceExecutor;
    public Object sourceUnlimitedExecutor;
    public Object animationExecutor;
    public Object engineJobListener;
    public Object resourceListener;
    public Object pool;
}
