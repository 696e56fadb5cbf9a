// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.dispatch;

public class TrackSelectionParameters {
    public TrackSelectionParameters(int flags) {}
}
