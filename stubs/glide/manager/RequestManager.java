// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package glide.manager;

public class RequestManager {
    public Object lifecycle;
    public void onStart() {}
}
