// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.image.pool;

public class ByteArrayPool {
    public Object get(int size, Class arrayClass) { return null; }
    public void put(Object array) {}
}
