// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.callback;

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

public class PeriodEventAction {
    public PeriodEventAction(EventTime eventTime, androidx.media3.exoplayer.DecoderCounters counters, int type) {}
}
