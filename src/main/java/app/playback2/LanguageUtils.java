/*
 * Sorts a language or group label into 0 when it contains "hollywood", 1 when it matches an
 * English marker, and 2 otherwise; null counts as empty.
 */
package app.playback2;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class LanguageUtils {
    public static final Pattern ENGLISH_PATTERN = Pattern.compile("english|\\beng?\\b|^\\s*(uk|us|usa)\\b");

    public static int classifyLanguage(String raw) {
        String name = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (name.contains("hollywood")) return 0;
        return ENGLISH_PATTERN.matcher(name).find() ? 1 : 2;
    }
}
