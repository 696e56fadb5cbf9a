// Compile-only stand-in for library internals (copied library code); nothing runs it.
package com.bumptech.glide;

public class c_2 {
}
