// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.media.engine;

public class PlaybackEngine extends app.media.base.PlayerBase {
    public app.media.selection.SelectionParameters getSelectionParameters() { return null; }
    public void setSelectionParameters(app.media.selection.SelectionParameters parameters) {}
}
