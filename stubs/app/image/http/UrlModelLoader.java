// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.image.http;

public class UrlModelLoader implements app.image.model.ModelLoader {
    public UrlModelLoader(app.core.TaggedHelper modelCache) {}
}
