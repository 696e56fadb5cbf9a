/*
 * Tracks a multi-stage load across threads: stages are indexed 0 to 4 to match stageLabels, their
 * fractions are written by markDone and by ProgressInputStream, and overallFraction combines them
 * into one weighted figure that estimateRemaining turns into seconds left. Instance methods
 * synchronize on the object, the same lock ProgressInputStream takes.
 */
package app.playback2;

import java.util.ArrayList;
import java.util.Locale;

public final class LoadProgress {
    public final double[] stageProgress = new double[5];
    public final boolean[] stageDone = new boolean[5];
    public final long[] stageBytesRead = new long[5];
    public final int[] stageTotals = new int[5];
    public final long startTime;
    public final int[] stageOrder;
    public final double[] stageWeights;
    public static final String[] stageLabels = {
            "Signing in", "Loading categories", "Loading live channels", "Loading movies", "Downloading playlist"
    };
    public static final String[] stageUnits = { "", "", "channels", "movies", "channels" };

    public LoadProgress(long time, int[] order, double[] weights) {
        this.startTime = time;
        this.stageOrder = order;
        this.stageWeights = weights;
    }

    /**
     * For example 45 gives 45s and 125 gives 2m 05s.
     */
    public static String formatDuration(long seconds) {
        if (seconds < 60) return seconds + "s";
        return String.format(Locale.US, "%dm %02ds", seconds / 60, seconds % 60);
    }

    /**
     * Needs at least one label; later labels drop a leading Loading, so Signing in, Loading
     * categories, Loading movies becomes Signing in, categories and movies.
     */
    public static String joinLabels(ArrayList labels) {
        if (labels.size() == 1) return (String) labels.get(0);
        StringBuilder joined = new StringBuilder((String) labels.get(0));
        for (int i = 1; i < labels.size(); i++) {
            String stage = (String) labels.get(i);
            joined.append(i == labels.size() - 1 ? " and " : ", ");
            if (stage.startsWith("Loading ")) {
                stage = stage.substring(8);
            }
            joined.append(stage);
        }
        return joined.toString();
    }

    public final synchronized void markDone(int stage) {
        stageDone[stage] = true;
        stageProgress[stage] = 1.0;
    }

    public final synchronized long estimateRemaining(long now) {
        double fraction = overallFraction();
        long elapsedMs = Math.max(0L, now - startTime);
        // No estimate before 10% progress or 3 seconds, or once everything is done
        if (!(fraction < 0.1) && !(fraction >= 1.0) && elapsedMs >= 3000L) {
            // Remaining time scales elapsed time by the unfinished share: 25% done after 30 s
            // gives 0.75 × 30 / 0.25 = 90 s, never below 1.
            return Math.max(1L, Math.round((1.0 - fraction) * (elapsedMs / 1000.0) / fraction));
        }
        return -1L;
    }

    public final synchronized void setTotal(int stage, int total) {
        // Totals for a finished stage are frozen; negative totals become 0.
        if (!stageDone[stage]) {
            stageTotals[stage] = Math.max(0, total);
        }
    }

    public final synchronized double overallFraction() {
        double total = 0.0;
        double progress = 0.0;
        // Weight i belongs to position i of stageOrder, not to stage number i: order {4, 0} with
        // weights {3, 1} and progress 0.5 and 1.0 gives (1.5 + 1) / 4 = 0.625.
        for (int i = 0; i < stageOrder.length; i++) {
            double stageWeight = stageWeights[i];
            progress += stageProgress[stageOrder[i]] * stageWeight;
            total += stageWeight;
        }
        return total <= 0.0 ? 0.0 : Math.min(1.0, progress / total);
    }
}
