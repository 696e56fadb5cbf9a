// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package k;

public class d_2 {
    public Object i;
    public z1.m_2 j;
    public Object k;
    public Object l;
    public Object m;
    public d_2(boolean unused) {}
}
