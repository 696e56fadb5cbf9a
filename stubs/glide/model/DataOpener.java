// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.model;

public class DataOpener {
    public DataOpener(int kind) {}
}
