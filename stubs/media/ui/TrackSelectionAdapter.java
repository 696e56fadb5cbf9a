// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.ui;

public class TrackSelectionAdapter {
    public int tag;
    public TrackSelectionAdapter owner;
    public TrackSelectionAdapter menu;
    public TrackSelectionAdapter picker;
    public Object labels;
    public android.app.Dialog dialog;
}
