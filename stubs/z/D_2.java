// Compile-only stand-in for library internals (copied library code); nothing runs it.
package z;

public class D_2 {
    public D_2[] h;
    public int i;
    public app.callback.PlayerEventHub E;
}
