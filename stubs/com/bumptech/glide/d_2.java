// Compile-only stand-in for library internals (copied library code); nothing runs it.
package com.bumptech.glide;

public class d_2 {
    public static boolean j(Object first, Object second) { return false; }
}
