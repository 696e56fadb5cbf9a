// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package com.bumptech.glide;

public class m_2 {
    public Object c;
    public void i() {}
}
