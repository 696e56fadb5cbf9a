// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package A;

public class k_2 {
    public a_2 K() { return null; }
    public void L(a_2 eventTime, int eventId, Object event) {}
}
