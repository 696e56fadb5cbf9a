// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.model;

public class OpenerModelLoader implements com.bumptech.glide.load.model.ModelLoader {
    public OpenerModelLoader(DataOpener opener, int kind) {}
    public com.bumptech.glide.load.model.ModelLoader.LoadData buildLoadData(Object model, int width, int height, com.bumptech.glide.load.Options options) { return null; }
    public boolean handles(Object model) { return false; }
}
