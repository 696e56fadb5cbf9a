// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.selection;

public class TrackSelectionParametersBuilder {
    public java.util.Map overrides;
    public TrackSelectionParametersBuilder(TrackSelectionParameters parameters) {}
    public void clearOverridesOfType(int trackType) {}
    public void enableTrackType(int trackType) {}
}
