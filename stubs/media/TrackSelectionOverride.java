// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media;

public class TrackSelectionOverride {
    public androidx.media3.common.TrackGroup trackGroup;
    public java.util.List trackIndices;
}
