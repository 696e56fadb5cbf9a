// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.analytics;

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

public class VideoDisabledEvent {
    public VideoDisabledEvent(EventTime eventTime, androidx.media3.exoplayer.DecoderCounters counters, int type) {}
}
