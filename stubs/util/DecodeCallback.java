// Compile-only stand-in for library internals (copied library code); nothing runs it.
package util;

public interface DecodeCallback {
    void accept(decoding.DecodeResult result);
}
