// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public class Representation {
    public Representation(androidx.media3.common.Format format, com.google.common.collect.ImmutableList baseUrls, Object index, java.util.ArrayList descriptors) {}
}
