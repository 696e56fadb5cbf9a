// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package z;

public class y_2 {
    public A.k_2 x;
    public Object V;
    public y_2 s_3;
    public s.P_2 z() { return null; }
    public int w() { return 0; }
    public boolean H() { return false; }
    public long x() { return 0; }
    public int t() { return 0; }
    public int u() { return 0; }
    public boolean D() { return false; }
    public void W(int playWhenReadyChange, int reason, boolean playWhenReady) {}
    public void e(int eventFlag, Object event) {}
}
