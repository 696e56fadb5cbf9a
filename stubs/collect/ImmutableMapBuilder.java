// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class ImmutableMapBuilder {
    public ImmutableMapBuilder(int expectedSize, int unused) {}
    public void put(Object key, Object value) {}
    public Object build() { return null; }
}
