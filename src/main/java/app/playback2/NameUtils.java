/*
 * Normalizes channel names and resolves them to channel ids through a ChannelNameIndex, with an
 * optional country preference. normalizeChannelName builds a lookup key by stripping brackets, a
 * two-letter uppercase prefix, quality words and punctuation. findChannelId tries country-tagged
 * keys of the form "key@code" first, then the bare key, and checks the matched id's suffix against
 * the requested country; getExtension reads that suffix.
 */
package app.playback2;

import app.core.ChannelNameIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class NameUtils {
    /**
     * Matches a leading two- or three-letter tag followed by "|", ":" or " - ", as in "UK | BBC
     * One"; the letters are captured as group 1.
     */
    public static final Pattern TAG_PREFIX = Pattern.compile(
        "^\\s*\\|?\\s*([A-Za-z]{2,3})\\s*(?:\\||:|\\s-\\s)\\s*");
    public static final Pattern BRACKET_PATTERN = Pattern.compile("[\\[(].*?[\\])]");
    /**
     * Word-bounded and lower-case only, so it must be applied after lower-casing.
     */
    public static final Pattern QUALITY_PATTERN = Pattern.compile(
        "\\b(?:4k|uhd|fhd|hd|sd|hevc|h\\.?265|h\\.?264|1080[pi]?|720p?|480p?|50fps|60fps|backup|raw|multi|vip)\\b");
    /**
     * Collapses each run of characters other than letters, digits and "+" into one space.
     */
    public static final Pattern NON_WORD_PATTERN = Pattern.compile("[^\\p{L}\\p{N}+]+");
    public static final HashSet COUNTRY_CODES = new HashSet(Arrays.asList(
        "us uk gb ca fr de it es pt pl tr al in ae sa qa kw eg lb jo om bh bein ar nl be ch at se no dk fi ro gr bg rs hr ba mk si hu cz sk ru ua au nz za mx br cl co pe ie pk bd ph id my th vn jp kr cn hk tw il ir iq sy ma dz tn ly"
            .split(" ")));

    /**
     * Maps a requested code to the suffix tags accepted for it; codes not listed fall back to
     * themselves in findChannelId.
     */
    public static final HashMap LANGUAGE_ALIASES;
    static {
        LANGUAGE_ALIASES = new HashMap();
        LANGUAGE_ALIASES.put("ar", Arrays.asList(new String[] { "ae", "sa", "qa", "kw", "eg", "lb", "jo", "om", "bh", "bein" }));
        LANGUAGE_ALIASES.put("uk", Arrays.asList(new String[] { "uk", "gb" }));
        LANGUAGE_ALIASES.put("gb", Arrays.asList(new String[] { "uk", "gb" }));
        LANGUAGE_ALIASES.put("en", Arrays.asList(new String[] { "uk", "us" }));
        LANGUAGE_ALIASES.put("arg", Collections.singletonList("ar"));
        LANGUAGE_ALIASES.put("alb", Collections.singletonList("al"));
        LANGUAGE_ALIASES.put("usa", Collections.singletonList("us"));
        LANGUAGE_ALIASES.put("can", Collections.singletonList("ca"));
        LANGUAGE_ALIASES.put("ger", Collections.singletonList("de"));
        LANGUAGE_ALIASES.put("ita", Collections.singletonList("it"));
        LANGUAGE_ALIASES.put("esp", Collections.singletonList("es"));
        LANGUAGE_ALIASES.put("fra", Collections.singletonList("fr"));
        LANGUAGE_ALIASES.put("tur", Collections.singletonList("tr"));
        LANGUAGE_ALIASES.put("pol", Collections.singletonList("pl"));
        LANGUAGE_ALIASES.put("ind", Collections.singletonList("in"));
    }

    /**
     * Returns the text after the last dot, lower-cased, with trailing digits removed, if it is 2–4
     * letters. "bbc.us" gives "us" and "x.hd2" gives "hd", while "a.m3u8" becomes "m3u" and then
     * "" because of the inner digit.
     */
    public static String getExtension(String channelId) {
        // Null or a dotless string gives "".
        int dot = channelId == null ? -1 : channelId.lastIndexOf('.');
        if (dot < 0) return "";
        String ext = channelId.substring(dot + 1).toLowerCase(Locale.ROOT).replaceAll("[0-9]+$", "");
        if (ext.length() < 2 || ext.length() > 4) return "";
        for (int j = 0; j < ext.length(); j++) {
            if (!Character.isLetter(ext.charAt(j))) return "";
        }
        return ext;
    }

    public static String normalizeChannelName(String name) {
        if (name == null) return "";
        // Example: "UK: BBC One HD [backup]" first loses the bracket. It then loses the "UK: "
        // prefix, which is matched before lower-casing and so only strips uppercase pairs. After
        // lower-casing, "hd" is removed, leaving "bbc one".
        String lower = BRACKET_PATTERN.matcher(name).replaceAll(" ").replaceFirst("^\\s*[A-Z]{2}\\s*[:|]\\s*", "").toLowerCase(Locale.ROOT);
        return NON_WORD_PATTERN.matcher(QUALITY_PATTERN.matcher(lower).replaceAll(" ")).replaceAll(" ").trim().replaceAll("\\s+", " ");
    }

    /**
     * key and countryCode must be non-null, and keys under three characters never match. For key
     * "bbcone" and country "uk", it tries "bbcone@uk", then "bbcone@gb", then "bbcone". If the
     * bare key maps to "bbcone.us", the "us" suffix is a country code outside the aliases, so ""
     * is returned.
     */
    public static String findChannelId(String key, String countryCode, ChannelNameIndex index) {
        if (key.length() < 3) return "";
        List aliases;
        if (countryCode.isEmpty()) {
            aliases = Collections.emptyList();
        } else {
            aliases = (List) LANGUAGE_ALIASES.get(countryCode);
            if (aliases == null) aliases = Collections.singletonList(countryCode);
        }
        for (Iterator i = aliases.iterator(); i.hasNext();) {
            String taggedId = index.channelIdsByName.get(key + "@" + i.next());
            if (taggedId != null) return taggedId;
        }
        String channelId = index.channelIdsByName.get(key);
        if (channelId == null) return "";
        String suffix = getExtension(channelId);
        // a match tagged with another country does not count for the requested one
        if (!countryCode.isEmpty() && COUNTRY_CODES.contains(suffix) && !aliases.contains(suffix)) return "";
        // Ambiguous names are suppressed only when no country was requested.
        return countryCode.isEmpty() && index.ambiguousNames.contains(key) ? "" : channelId;
    }
}
