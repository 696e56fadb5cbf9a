// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.core;

public class CategoryFetchTask {
    public Object queue;
    public void process(app.cache.ResourceReference reference) {}
}
