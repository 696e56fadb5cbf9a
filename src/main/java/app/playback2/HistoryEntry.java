package app.playback2;

/**
 * One watch-history entry as HistoryStore reads and writes it. source is the id of the saved
 * service the item came from; position and duration are in milliseconds, time is when it was
 * last played.
 */
public final class HistoryEntry {
    public String key;
    public String name;
    public String url;
    public String source;
    public String extension;
    public String poster;
    public String category;
    public boolean vod;
    public long position;
    public long duration;
    public long time;
}
