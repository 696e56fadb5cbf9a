// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.callback;

public class ResponseEventAction {
    public ResponseEventAction(androidx.media3.common.VideoSize videoSize) {}
}
