// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package v;

public class w_2 {
    public static int a;
    public static long M(long timeMs) { return 0; }
}
