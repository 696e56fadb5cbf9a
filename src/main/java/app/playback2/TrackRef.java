package app.playback2;

/**
 * Pairs a HomeScreen with an index into it.
 */
public final class TrackRef {
    public final int index;
    public final HomeScreen owner;

    public TrackRef(HomeScreen owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
