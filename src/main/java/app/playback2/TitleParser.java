package app.playback2;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads release years out of provider text such as "2019", "2019-05-01" or "Title (2019)", and
 * the language tag providers put in front of titles.
 */
public final class TitleParser {
    /** A year in round or square brackets; group 1 is the year. */
    public static final Pattern bracketYearPattern = Pattern.compile("[\\(\\[]\\s*((?:19|20)\\d{2})\\s*[\\)\\]]");
    private static final Pattern yearPattern = Pattern.compile("(?<!\\d)((?:19|20)\\d{2})(?!\\d)");

    /** The first 19xx or 20xx year in the text, 0 when there is none. */
    public static int parseYear(String text) {
        if (text == null) return 0;
        Matcher matcher = yearPattern.matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** The name without a provider's leading language tag such as "EN - " or "| FR | ". */
    public static String cleanTitle(String name) {
        if (name == null) return "";
        String cleaned = NameUtils.TAG_PREFIX.matcher(name).replaceFirst("").trim();
        return cleaned.isEmpty() ? name.trim() : cleaned;
    }

    /** The language tag that leads the item's name or else its category, upper-cased; "" when none. */
    public static String detectLanguage(ChannelInfo item) {
        for (String text : new String[]{item.name, item.group}) {
            Matcher matcher = NameUtils.TAG_PREFIX.matcher(text == null ? "" : text);
            if (matcher.find()) return matcher.group(1).toUpperCase(Locale.ROOT);
        }
        return "";
    }
}
