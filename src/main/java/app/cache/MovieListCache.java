package app.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's movie lists by category: a map in access order that drops the least recently
 * used category once it holds more than MAX_ENTRIES.
 */
public final class MovieListCache extends LinkedHashMap<String, List> {
    public static final int MAX_ENTRIES = 8;
    public final int kind;

    public MovieListCache(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
        super(initialCapacity, loadFactor, accessOrder);
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, List> eldest) {
        return size() > MAX_ENTRIES;
    }
}
