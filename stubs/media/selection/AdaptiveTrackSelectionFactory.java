// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.selection;

public class AdaptiveTrackSelectionFactory {
    public AdaptiveTrackSelectionFactory(int kind) {}
}
