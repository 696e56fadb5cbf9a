// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.audio;

public class MediaCodecAudioRenderer {
    public app.core.HandlerDispatcher eventDispatcher;
}
