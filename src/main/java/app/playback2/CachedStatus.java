package app.playback2;

/** The last account status check of a saved service, as shown in the services list. */
public final class CachedStatus {
    public final String message;
    public final int color;
    public final boolean expired;
    public final long checkedAt;

    public CachedStatus(String message, int color, boolean expired, long checkedAt) {
        this.message = message;
        this.color = color;
        this.expired = expired;
        this.checkedAt = checkedAt;
    }
}
