// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.image.encode;

public interface DataEncoder {
    boolean writeStreamToFile(Object data, java.io.File file, EncodeOptions options);
}
