// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.callback;

public class ProgressInputStream {
    public ProgressInputStream(int expectedSize, int unused) {}
    public void put(Object key, Object value) {}
    public Object build() { return null; }
}
