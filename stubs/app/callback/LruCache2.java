// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package app.callback;

public class LruCache2 {
    public Object config;
    public Object fetchTask;
}
