/*
 * Holds a manifest's timing fields and its ordered list of periods, and can copy itself filtered
 * down to selected streams. copy walks the periods alongside a sorted queue of stream keys. It
 * keeps only the representations the keys name, rebuilds adaptation sets and periods from them,
 * and shifts later period starts and the total duration back by the durations of dropped periods.
 * A period's duration is the gap to the next period's start; for the last period it comes from the
 * total duration.
 */
package app.stream;

import app.core.ActionBinding;

import androidx.media3.exoplayer.offline.FilterableManifest;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import media.dash.AdaptationSet;
import media.dash.Period;
import media.dash.Representation;
import media.offline.StreamKey;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.dash.manifest.ProgramInformation;
import androidx.media3.exoplayer.dash.manifest.ServiceDescriptionElement;

public final class PlaylistManifest implements FilterableManifest {

    public final long availabilityStartTimeMs;
    public final long durationUs;
    public final long minBufferTimeMs;
    public final boolean live;
    public final long minUpdatePeriodMs;
    public final long timeShiftBufferDepthMs;
    public final long suggestedPresentationDelayMs;
    public final long publishTimeMs;
    public final ProgramInformation programInformation;
    public final ActionBinding utcTiming;
    public final ServiceDescriptionElement serviceDescription;
    public final Uri location;
    /**
     * getPeriodDurationUs subtracts the startUs values of neighbouring periods, so the list is
     * expected in start order.
     */
    public final List  periods;

    public PlaylistManifest(long availabilityStartTimeMs, long durationUs, long minBufferTimeMs, boolean live, long minUpdatePeriodMs, long timeShiftBufferDepthMs, long suggestedPresentationDelayMs, long publishTimeMs, ProgramInformation programInformation, ActionBinding utcTiming, ServiceDescriptionElement serviceDescription, Uri location, ArrayList periods) {
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.durationUs = durationUs;
        this.minBufferTimeMs = minBufferTimeMs;
        this.live = live;
        this.minUpdatePeriodMs = minUpdatePeriodMs;
        this.timeShiftBufferDepthMs = timeShiftBufferDepthMs;
        this.suggestedPresentationDelayMs = suggestedPresentationDelayMs;
        this.publishTimeMs = publishTimeMs;
        this.programInformation = programInformation;
        this.utcTiming = utcTiming;
        this.location = location;
        this.serviceDescription = serviceDescription;
        this.periods = periods;
    }

    // Keeps only the entries named by the given keys; periods without any are dropped and their durations removed.
    @Override
    public final Object copy(List list) {
        // The keys are copied into a LinkedList that is then sorted and consumed, so the caller's
        // list is not changed. The grouping below relies on the sort placing keys of the same
        // period and group next to each other.
        LinkedList<StreamKey> keys = new LinkedList<>(list);
        Collections.sort(keys);
        // An extra default key is appended, so peek and poll still return an element after the
        // real keys are used up.
        keys.add(new StreamKey());
        ArrayList  trimmedPeriods = new ArrayList ();
        long removedDurationUs = 0;
        for (int periodNum = 0; periodNum < this.periods.size(); periodNum++) {
            // A period that the next key does not name is dropped. Its duration, when known, is
            // added to removedDurationUs, so kept periods after it move earlier by that amount.
            if (((StreamKey)keys.peek()).periodIndex != periodNum) {
                long periodDurationUs = this.getPeriodDurationUs(periodNum);
                if (periodDurationUs != -9223372036854775807L) {
                    removedDurationUs += periodDurationUs;
                }
            } else {
                final Period period = this.getPeriod(periodNum);
                final List adaptationSets = period.adaptationSets;
                // At this point at least one key names this period, so the loop below builds at
                // least one trimmed adaptation set.
                StreamKey streamKey = (StreamKey)keys.poll();
                final int periodIndex = streamKey.periodIndex;
                final ArrayList<AdaptationSet> trimmedSets = new ArrayList<AdaptationSet>();
                while (true) {
                    final int groupIndex = streamKey.groupIndex;
                    final AdaptationSet adaptationSet = (AdaptationSet)adaptationSets.get(groupIndex);
                    final List representations = adaptationSet.representations;
                    final ArrayList<Representation> trimmedRepresentations = new ArrayList<Representation>();
                    // Consecutive keys with the same period and group add their representations to
                    // one trimmed set, and streamIndex picks each one from the original list.
                    do {
                        trimmedRepresentations.add((Representation) representations.get(streamKey.streamIndex));
                        streamKey = (StreamKey) keys.poll();
                    } while (streamKey.periodIndex == periodIndex && streamKey.groupIndex == groupIndex);
                    trimmedSets.add(new AdaptationSet(adaptationSet.id, adaptationSet.type, trimmedRepresentations, adaptationSet.accessibilityDescriptors, adaptationSet.essentialProperties, adaptationSet.supplementalProperties));
                    // A key for another period ends this period; a key for another group of the
                    // same period starts a new set.
                    if (streamKey.periodIndex != periodIndex) {
                        break;
                    }
                }
                // The key that ended this period was already polled, so it is put back at the head
                // for the next period's check.
                keys.addFirst(streamKey);
                // Example: periods start at 0, 10 s and 25 s, the total is 40 s, and only period 1
                // is kept. Dropping period 0 removes 10 s, so period 1 starts at 0. Dropping
                // period 2 then removes another 15 s, leaving a total of 15 s.
                trimmedPeriods.add(new Period(period.id, period.startUs - removedDurationUs, trimmedSets, period.eventStreams));
            }
        }
        long durationUs;
        // An unknown total, marked by -9223372036854775807, stays unknown; otherwise the dropped
        // durations are subtracted from it.
        if (this.durationUs == -9223372036854775807L) {
            durationUs = -9223372036854775807L;
        } else {
            durationUs = this.durationUs - removedDurationUs;
        }
        return new PlaylistManifest(this.availabilityStartTimeMs, durationUs, this.minBufferTimeMs, this.live, this.minUpdatePeriodMs, this.timeShiftBufferDepthMs, this.suggestedPresentationDelayMs, this.publishTimeMs, this.programInformation, this.utcTiming, this.serviceDescription, this.location, trimmedPeriods);
    }

    public final Period getPeriod(int index) {
        return (Period)this.periods.get(index);
    }

    /**
     * Example: starts of 0 and 10 s with a total of 40 s give durations of 10 s and 30 s. When the
     * total is the -9223372036854775807 marker, the last period's duration is that marker too.
     */
    public final long getPeriodDurationUs(int index) {
        if (index != this.periods.size() - 1) {
            return ((Period)this.periods.get(index + 1)).startUs - ((Period)this.periods.get(index)).startUs;
        }
        if (this.durationUs != -9223372036854775807L) {
            return this.durationUs - ((Period)this.periods.get(index)).startUs;
        }
        return -9223372036854775807L;
    }

    /**
     * The same duration converted to milliseconds with Media3's Util.usToMs.
     */
    public final long getPeriodDurationMs(int index) {
        return Util.usToMs(this.getPeriodDurationUs(index));
    }
}
