/*
 * Tidies channel and category labels: normalizeCountryName swaps a leading country name for a
 * short code and hands the text to toTitleCase, which softens all-caps words while keeping short
 * codes and listed acronyms in capitals. Both return an empty string for null.
 */
package app.playback2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class LabelMapper {
    /**
     * Acronyms of four or more letters that toTitleCase leaves in capitals; words of three letters
     * or fewer are kept by default instead.
     */
    public static final HashSet ACRONYMS = new HashSet(Arrays.asList("ESPN", "DAZN", "UEFA", "FIFA", "IPTV", "HEVC", "NBCSN",
            "MUTV", "LFCTV", "DSTV", "NASA"));
    /**
     * Words of up to three letters that toTitleCase still turns into title case, such as THE
     * becoming The.
     */
    public static final HashSet COMMON_WORDS = new HashSet(Arrays.asList("THE", "AND", "FOR", "OF", "ALL",
            "NEW", "TOP", "OLD", "FUN", "BOX", "ART", "KID", "MIX", "POP", "OUR", "ONE", "TWO", "BIG", "WAR", "SKY", "DUB"));

    public static String normalizeCountryName(String label) {
        if (label == null) return "";
        // Each pattern is anchored at the start, ignores case and needs a word boundary, so
        // INDIANA is left alone while UNITED KINGDOM SPORTS becomes UK SPORTS and then UK Sports.
        String replaced = label.trim().replaceFirst("(?i)^MIDDLE\\s*EAST\\b", "ME")
                .replaceFirst("(?i)^UNITED\\s*KINGDOM\\b", "UK")
                .replaceFirst("(?i)^UNITED\\s*STATES\\b", "US")
                .replaceFirst("(?i)^SAUDI\\s*ARABIA\\b", "KSA")
                .replaceFirst("(?i)^UNITED\\s*ARAB\\s*EMIRATES\\b", "UAE")
                .replaceFirst("(?i)^SOUTH\\s*AFRICA\\b", "ZA")
                .replaceFirst("(?i)^NEW\\s*ZEALAND\\b", "NZ")
                .replaceFirst("(?i)^NETHERLANDS\\b", "NL")
                .replaceFirst("(?i)^GERMANY\\b", "DE")
                .replaceFirst("(?i)^FRANCE\\b", "FR")
                .replaceFirst("(?i)^SPAIN\\b", "ES")
                .replaceFirst("(?i)^ITALY\\b", "IT")
                .replaceFirst("(?i)^TURKEY\\b", "TR")
                .replaceFirst("(?i)^PORTUGAL\\b", "PT")
                .replaceFirst("(?i)^PAKISTAN\\b", "PK")
                .replaceFirst("(?i)^INDIA\\b", "IN")
                .replaceFirst("(?i)^BAHRAIN\\b", "BH")
                .replaceFirst("(?i)^KUWAIT\\b", "KW")
                .replaceFirst("(?i)^QATAR\\b", "QA")
                .replaceFirst("(?i)^OMAN\\b", "OM")
                .replaceFirst("(?i)^EGYPT\\b", "EG");
        return toTitleCase(replaced);
    }

    public static String toTitleCase(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            if (Character.isLetter(text.charAt(index))) {
                int end = index;
                while (end < text.length() && Character.isLetter(text.charAt(end))) end++;
                String word = text.substring(index, end);
                String upper = word.toUpperCase(Locale.ROOT);
                // A word counts as all caps only if it has a cased letter and no lowercase one, so
                // mixed-case words like Sky pass through as they are.
                boolean isAllUpper = word.equals(upper) && !word.equals(word.toLowerCase(Locale.ROOT));
                // For example BBC is kept, ONE becomes One, ESPN is kept and NEWS becomes News;
                // digits and punctuation split words, so BEIN2 gives Bein2.
                boolean shouldKeep = word.length() <= 3 ? !COMMON_WORDS.contains(word) : ACRONYMS.contains(word);
                if (isAllUpper && !shouldKeep) {
                    result.append(word.charAt(0));
                    result.append(word.substring(1).toLowerCase(Locale.ROOT));
                } else {
                    result.append(word);
                }
                index = end;
            } else {
                result.append(text.charAt(index));
                index++;
            }
        }
        return result.toString();
    }
}
