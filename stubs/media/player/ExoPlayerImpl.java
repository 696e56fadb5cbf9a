// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class ExoPlayerImpl extends BasePlayer {
    public media.selection.TrackSelectionParameters getSelectionParameters() { return null; }
    public void setSelectionParameters(media.selection.TrackSelectionParameters parameters) {}
}
