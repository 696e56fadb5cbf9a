package app.playback2;

/**
 * What a chip row on a HomeScreen picks: index 0 a live category, 1 a movie category.
 */
public final class ChipRowTarget {
    public final int index;
    public final HomeScreen owner;

    public ChipRowTarget(HomeScreen owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
