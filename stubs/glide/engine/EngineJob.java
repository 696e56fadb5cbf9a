// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.engine;

import com.bumptech.glide.load.engine.executor.GlideExecutor;

public class EngineJob {
    public static Object DEFAULT_FACTORY;
    public EngineJob(GlideExecutor diskCacheExecutor, GlideExecutor sourceExecutor, GlideExecutor sourceUnlimitedExecutor, GlideExecutor animationExecutor, EngineJobListener engineJobListener, EngineJobListener resourceListener, androidx.core.util.Pools.Pool pool) {}
}
