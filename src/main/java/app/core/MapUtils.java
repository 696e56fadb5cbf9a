package app.core;

import java.util.Map;

/** Map look-ups with a fallback for absent keys. */
public abstract class MapUtils {
    /** The count stored for the key, 0 when absent. */
    public static int countOf(String key, Map<String, Integer> map) {
        Integer count = map.get(key);
        return count == null ? 0 : count;
    }

    /** The value stored for the key, or the fallback when absent. */
    public static String lookup(String key, String fallback, Map<String, String> map) {
        String value = map.get(key);
        return value == null ? fallback : value;
    }
}
