// Compile-only stand-in for library internals (copied library code); nothing runs it.
package storage;

public class ContextBinding {
    public ContextBinding(android.content.Context context, int kind) {}
}
