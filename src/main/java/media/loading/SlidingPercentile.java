/*
 * Keeps a window of weighted samples and reports their weighted median; after each addSample
 * returns, the total weight is at most maxWeight. The list is sorted with INDEX_COMPARATOR when
 * adding, where position 0 is treated as the oldest, and with VALUE_COMPARATOR when querying.
 * sortOrder records the current order, so repeated calls of one kind skip re-sorting. Up to five
 * removed Sample objects are kept for reuse.
 */
package media.loading;

import java.util.ArrayList;
import java.util.Collections;

import app.dispatch.SortComparator;

public final class SlidingPercentile {
    public static final SortComparator INDEX_COMPARATOR = new SortComparator(22);
    public static final SortComparator VALUE_COMPARATOR = new SortComparator(23);
    public final int maxWeight;
    public int nextIndex;
    public final Sample[] recycledSamples;
    public int recycledCount;
    public final ArrayList samples;
    /**
     * 1 after an INDEX_COMPARATOR sort, 0 after a VALUE_COMPARATOR sort, and -1 before either.
     */
    public int sortOrder;
    public int totalWeight;

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
        this.recycledSamples = new Sample[5];
        this.samples = new ArrayList();
        this.sortOrder = -1;
    }

    public final void addSample(float value, int weight) {
        Sample sample;
        int order = this.sortOrder;
        ArrayList sampleList = this.samples;
        if (order != 1) {
            Collections.sort(sampleList, INDEX_COMPARATOR);
            this.sortOrder = 1;
        }
        int recycled = this.recycledCount;
        Sample[] recycledArray = this.recycledSamples;
        // A pooled Sample is reused when one is available, which avoids an allocation.
        if (recycled > 0) {
            int last = recycled - 1;
            this.recycledCount = last;
            sample = recycledArray[last];
        } else {
            sample = new Sample();
        }
        int index = this.nextIndex;
        this.nextIndex = index + 1;
        sample.index = index;
        sample.weight = weight;
        sample.value = value;
        sampleList.add(sample);
        this.totalWeight += weight;
        // Trims from the front until the total fits. With max 10 and a total of 13, the excess is
        // 3. An oldest sample of weight 6 shrinks to 3 and the total becomes 10. An oldest sample
        // of weight 2 is removed instead, and the loop trims the remaining 1 from the next sample.
        while (true) {
            int total = this.totalWeight;
            int max = this.maxWeight;
            if (total <= max) {
                return;
            }
            int excess = total - max;
            Sample oldest = (Sample) sampleList.get(0);
            int oldestWeight = oldest.weight;
            if (oldestWeight <= excess) {
                this.totalWeight -= oldestWeight;
                sampleList.remove(0);
                int count = this.recycledCount;
                // Once five samples are pooled, further removed samples are not kept.
                if (count < 5) {
                    this.recycledCount = count + 1;
                    recycledArray[count] = oldest;
                }
            } else {
                oldest.weight = oldestWeight - excess;
                this.totalWeight -= excess;
            }
        }
    }

    public final float getPercentile() {
        int order = this.sortOrder;
        ArrayList sampleList = this.samples;
        if (order != 0) {
            Collections.sort(sampleList, VALUE_COMPARATOR);
            this.sortOrder = 0;
        }
        // Returns the first value whose running weight reaches half the total. For values 1, 5 and
        // 9 with weights 2, 3 and 5, half is 5; the running weight goes 2, then 5, so the result
        // is 5.
        float halfWeight = 0.5f * this.totalWeight;
        int cumulativeWeight = 0;
        for (int index = 0; index < sampleList.size(); index++) {
            Sample sample = (Sample) sampleList.get(index);
            cumulativeWeight += sample.weight;
            if (cumulativeWeight >= halfWeight) {
                return sample.value;
            }
        }
        // An empty window yields NaN.
        if (sampleList.isEmpty()) {
            return Float.NaN;
        }
        return ((Sample) sampleList.get(sampleList.size() - 1)).value;
    }
}
