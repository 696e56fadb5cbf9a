package app.playback2;

import java.util.concurrent.atomic.AtomicInteger;

/** Item counts shared by the loads of one login, with the most items they may keep. */
public final class ItemBudget {
    public final AtomicInteger loadedCount = new AtomicInteger();
    public final AtomicInteger processedCount = new AtomicInteger();
    public final int maxItems;

    public ItemBudget(int maxItems) {
        this.maxItems = maxItems;
    }
}
