// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.stream;

public class Representation {
    public Representation(app.media.MediaFormat format, app.collect.GuideLoader baseUrls, Object index, java.util.ArrayList descriptors) {}
}
