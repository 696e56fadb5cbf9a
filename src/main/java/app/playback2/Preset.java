package app.playback2;

/**
 * One buffering preset of PlaybackFormats.presets: its name, how far behind live it plays, and the
 * buffer sizes the player is built with, all in milliseconds.
 */
public final class Preset {
    public final String label;
    public final int liveOffsetMs;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    public Preset(String label, int liveOffsetMs, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.label = label;
        this.liveOffsetMs = liveOffsetMs;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }
}
