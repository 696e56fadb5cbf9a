// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public interface DashSegmentIndex {
    long getStartPositionUs(long timeUs);
    long getAdjustedPosition(long timeUs, long periodDurationUs);
    boolean isReady();
    long adjustSeekPosition(long positionUs, long seekPositionUs);
    long getDurationUs();
    long getPlaybackSpeed(long timeUs);
    long getPlaybackRate(long timeUs, long periodDurationUs);
    long getMinPosition(long timeUs, long periodDurationUs);
    long getTimeUnset(long timeUs, long periodDurationUs);
    androidx.media3.exoplayer.dash.manifest.RangedUri getSeekMap(long timeUs);
}
