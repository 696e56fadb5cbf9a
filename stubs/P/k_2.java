// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package P;

public class k_2 {
    public k_2(int type) {}
}
