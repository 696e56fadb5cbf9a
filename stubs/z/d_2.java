// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package z;

public class d_2 {
    public s.c_2 d;
    public v_2 c;
    public void a() {}
    public void b(int state) {}
}
