// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.engine;

public class DecodeJob {
    public DecodeJob(DiskCacheProvider diskCacheProvider, androidx.core.util.Pools.Pool pool) {}
}
