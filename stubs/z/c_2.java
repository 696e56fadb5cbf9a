// Compile-only stand-in for library internals (copied library code); nothing runs it.
package z;

public class c_2 {
    public d_2 b;
}
