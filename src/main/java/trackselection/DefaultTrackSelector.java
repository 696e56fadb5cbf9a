/*
 * Supports track selection by keeping the current selection parameters and an optional spatializer
 * wrapper behind one lock. Parameters are read and written under that lock. Notifications go out
 * after the lock is released, by posting a message on the player listener's handler when
 * parameters change or spatialization affects channel-count constraints. Static helpers score
 * language matches and bit-mask overlap, gather overrides per group id, and pick the best group of
 * candidate tracks for a track type. release detaches the spatializer listener and drops the
 * listener and bandwidth meter references.
 */
package trackselection;

import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import app.dispatch.SortComparator;
import media.selection.AdaptiveTrackSelectionFactory;

import mapping.MappedTrackInfo;
import spatial.SpatializerHolder;
import androidx.media3.exoplayer.source.TrackGroupArray;
import collect.CandidateList;
import collect.ComparatorOrdering;
import com.google.common.collect.ImmutableList;
import collect.Ordering;

import media.AudioFocusGain;
import media.TrackFormat;
import androidx.media3.common.TrackGroup;
import media.TrackSelectionOverride;

import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector.SelectionOverride;

import player.ChannelList;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class DefaultTrackSelector extends BaseTrackSelector {
    public static final Ordering DEFAULT_ORDERING;
    /**
     * Guards parameters and the spatializer holder's listener and handler.
     */
    public final Object lock = new Object();
    public final Context context;
    public final AdaptiveTrackSelectionFactory trackSelectionFactory;
    public final boolean isTv;
    public Parameters parameters;
    /**
     * Created only on non-TV devices with SDK 32 or higher, and left null when the audio service
     * is unavailable.
     */
    public SpatializerHolder spatializer;
    public AudioFocusGain audioCapabilities;

    static {
        SortComparator sortComparator = new SortComparator(4);
        DEFAULT_ORDERING = new ComparatorOrdering(sortComparator);
    }

    public DefaultTrackSelector(Context context) {
        AdaptiveTrackSelectionFactory trackSelectionFactory = new AdaptiveTrackSelectionFactory(21);

        Parameters parameters = new Parameters(new ParametersBuilder(context));

        // Keeps the application context rather than the given one, so a long-lived selector does
        // not retain a shorter-lived context.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.trackSelectionFactory = trackSelectionFactory;
        this.parameters = parameters;
        this.audioCapabilities = AudioFocusGain.NONE;
        boolean isTv = Util.isTv(context);
        this.isTv = isTv;
        if (!isTv && Util.SDK_INT >= 32) {
            AudioManager audioManager = (AudioManager) context.getSystemService("audio");
            this.spatializer = audioManager == null ? null : new SpatializerHolder(audioManager.getSpatializer());
        }

        boolean constrainAudioChannelCount = parameters.constrainAudioChannelCount;
    }

    // An exact non-zero match scores highest; otherwise the number of shared bits.
    public static int bitOverlapScore(int mask, int otherMask) {
        // For example, 0b0110 against 0b0110 gives MAX_VALUE and 0b0110 against 0b0011 gives
        // bitCount(0b0010) = 1. Two zero masks give 0, not MAX_VALUE.
        if (mask != 0 && mask == otherMask) {
            return Integer.MAX_VALUE;
        } else {
            return Integer.bitCount(mask & otherMask);
        }
    }

    /**
     * Fills overridesByGroupId with one override per overridden group id. The first override seen for an id
     * is kept, unless it has no track indices and a later one does.
     */
    public static void collectPreferredTracks(TrackGroupArray trackGroups, Parameters parameters, HashMap overridesByGroupId) {
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            // Overrides are looked up by the group object in this array but stored under the id of
            // the override's own group.
            TrackSelectionOverride override = (TrackSelectionOverride) parameters.overrides.get(trackGroup);
            if (override != null) {
                TrackGroup overriddenGroup = override.trackGroup;
                TrackSelectionOverride existing = (TrackSelectionOverride) overridesByGroupId.get(overriddenGroup.id);
                if (existing == null) {
                    overridesByGroupId.put(overriddenGroup.id, override);
                } else if (existing.trackIndices.isEmpty() && !override.trackIndices.isEmpty()) {
                    overridesByGroupId.put(overriddenGroup.id, override);
                }
            }
        }
    }

    // 4: exact match, 3: one tag prefixes the other, 2: same base language,
    // 1: undetermined track language allowed, 0: no match.
    public static int getLanguageMatchScore(TrackFormat trackFormat, String paramLang, boolean matchUndetermined) {
        // An exact match needs a non-empty paramLang. For example, en-US vs en-US gives 4, en vs
        // en-US gives 3 by prefix, en-GB vs en-US gives 2 by base en, and fr vs en gives 0.
        if (!TextUtils.isEmpty(paramLang) && paramLang.equals(trackFormat.language)) {
            return 4;
        } else {
            String preferred = normalizeLanguage(paramLang);
            String actual = normalizeLanguage(trackFormat.language);
            if (actual != null && preferred != null) {
                if (!actual.startsWith(preferred) && !preferred.startsWith(actual)) {
                    int sdkInt = Util.SDK_INT;
                    return actual.split("-", 2)[0].equals(preferred.split("-", 2)[0]) ? 2 : 0;
                } else {
                    return 3;
                }
            } else {
                // Reached when either side is null, empty or und. It returns 1 only when the track
                // language is undetermined and matchUndetermined is set; no preferred language
                // against a French track gives 0.
                return matchUndetermined && actual == null ? 1 : 0;
            }
        }
    }

    /**
     * Treats null, empty and und alike as no language.
     */
    public static String normalizeLanguage(String language) {
        return TextUtils.isEmpty(language) ? null : (TextUtils.equals(language, "und") ? null : language);
    }

    /**
     * Collects candidate groups across every renderer of trackType and returns the group the
     * comparator ranks highest, or null if there is none. A support-1 candidate forms its own
     * group. A support-2 candidate absorbs later compatible support-2 tracks from the same track
     * group. Support 0 is skipped.
     */
    public static Pair selectTracksOfType(int trackType, MappedTrackInfo mappedTrackInfo, int[][][] supportLevels, CandidateFactory formatSupport, Comparator comparator) {
        List candidateGroups = new ArrayList();

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.rendererCount; ++rendererIndex) {
            if (trackType == ((int[]) mappedTrackInfo.rendererTypes)[rendererIndex]) {
                TrackGroupArray trackGroups = ((TrackGroupArray[]) mappedTrackInfo.trackGroups)[rendererIndex];

                for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
                    TrackGroup trackGroup = trackGroups.get(groupIndex);
                    CandidateList candidates = formatSupport.findCandidates(rendererIndex, trackGroup, supportLevels[rendererIndex][groupIndex]);
                    int trackCount = trackGroup.length;
                    // Marks tracks already absorbed into an earlier group so they do not start a
                    // group of their own.
                    boolean[] grouped = new boolean[trackCount];

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        TrackCandidate trackCandidate = (TrackCandidate) candidates.get(trackIndex);
                        int support = trackCandidate.getSupport();
                        if (!grouped[trackIndex] && support != 0) {
                            AbstractCollection candidateGroup;
                            if (support == 1) {
                                candidateGroup = ImmutableList.of(trackCandidate);
                            } else {
                                ArrayList compatible = new ArrayList();
                                compatible.add(trackCandidate);

                                // Compatibility is checked only against the leading track. For
                                // example, supports [2, 2, 1, 2] with track 0 compatible with 1
                                // and 3 give groups {0, 1, 3} and {2}.
                                for (int otherIndex = trackIndex + 1; otherIndex < trackCount; ++otherIndex) {
                                    TrackCandidate otherTrackCandidate = (TrackCandidate) candidates.get(otherIndex);
                                    if (otherTrackCandidate.getSupport() == 2 && trackCandidate.isCompatibleWith(otherTrackCandidate)) {
                                        compatible.add(otherTrackCandidate);
                                        grouped[otherIndex] = true;
                                    }
                                }

                                candidateGroup = compatible;
                            }

                            candidateGroups.add(candidateGroup);
                        }
                    }
                }
            }
        }

        if (candidateGroups.isEmpty()) {
            return null;
        } else {
            List bestGroup = (List) Collections.max(candidateGroups, comparator);
            int[] trackIndices = new int[bestGroup.size()];

            for (int i = 0; i < bestGroup.size(); ++i) {
                int trackIndex = ((TrackCandidate) bestGroup.get(i)).trackIndex;
                trackIndices[i] = trackIndex;
            }

            // Every member comes from the same track group, so the first member's group index and
            // reason stand for the whole group.
            TrackCandidate first = (TrackCandidate) bestGroup.get(0);
            return Pair.create(new SelectionOverride(first.groupIndex, trackIndices), first.reason);
        }
    }

    @Override
    public final void release() {
        // Under the lock, the spatializer listener is removed and the handler's pending messages
        // cleared only when both exist. Both are then nulled, so a second release skips this step.
        synchronized (lock) {
            if (Util.SDK_INT >= 32) {
                SpatializerHolder spatializerHolder = spatializer;
                if (spatializerHolder != null) {
                    OnSpatializerStateChangedListener listener = (OnSpatializerStateChangedListener) spatializerHolder.listener;
                    if (listener != null && (Handler) spatializerHolder.handler != null) {
                        ((Spatializer) spatializerHolder.spatializer).removeOnSpatializerStateChangedListener(listener);
                        ((Handler) spatializerHolder.handler).removeCallbacksAndMessages(null);
                        spatializerHolder.handler = null;
                        spatializerHolder.listener = null;
                    }
                }
            }
        }

        listener = null;
        bandwidthMeter = null;
    }

    /**
     * Reading under the lock makes a value written by setParameters on another thread visible
     * here.
     */
    public final Parameters getParameters() {
        synchronized (lock) {
            return parameters;
        }
    }

    /**
     * Asks the player to reselect tracks only when channel-count constraints are on and a
     * spatializer exists and reports itself available. The decision is made under the lock and the
     * message is sent after it is released.
     */
    public final void onSpatializationChanged() {
        boolean invalidate = false;
        synchronized (lock) {
            SpatializerHolder spatializerHolder;
            if (parameters.constrainAudioChannelCount && !isTv && Util.SDK_INT >= 32 && (spatializerHolder = this.spatializer) != null && spatializerHolder.available) {
                invalidate = true;
            }
        }

        if (invalidate) {
            ChannelList listener = super.listener;
            if (listener != null) {
                listener.handler.sendEmptyMessage(10);
            }
        }

    }

    public final void flushLock() {
        synchronized (lock) {
            Objects.requireNonNull(parameters);
        }
    }

    /**
     * Swaps in the new parameters under the lock. Only when they differ from the old ones does it
     * post the same reselect message as onSpatializationChanged, so equal parameters cause no
     * reselection.
     */
    public final void setParameters(Parameters newParameters) {
        Objects.requireNonNull(newParameters);

        boolean equals;
        synchronized (lock) {
            equals = parameters.equals(newParameters);
            parameters = newParameters;
        }

        if (!equals) {
            if (newParameters.constrainAudioChannelCount && context == null) {
                Log.w("DefaultTrackSelector", "Audio channel count constraints cannot be applied without reference to Context. Build the track selector instance with one of the non-deprecated constructors that take a Context argument.");
            }

            ChannelList activeListener = super.listener;
            if (activeListener != null) {
                activeListener.handler.sendEmptyMessage(10);
            }
        }

    }

}
