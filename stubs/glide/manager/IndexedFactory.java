// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.manager;

public class IndexedFactory {
    public IndexedFactory(int kind, byte unused) {}
}
