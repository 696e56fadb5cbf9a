// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.model;

public interface ModelLoaderFactory {
    com.bumptech.glide.load.model.ModelLoader build(com.bumptech.glide.load.model.MultiModelLoaderFactory multiFactory);
}
