// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package net.http;

public class RequestBuilder {
    public Object method;
    public okhttp3.HttpUrl url;
    public Object headers;
    public Object body;
    public Object tags;
    public RequestBuilder(boolean unused) {}
}
