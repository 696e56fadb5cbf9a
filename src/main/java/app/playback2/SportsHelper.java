/*
 * Static helpers for the sports view. They normalise names for comparison, strip a leading live
 * marker, find the programme on air, filter channels by text, sort event titles into sport
 * categories, and map group labels to display titles. The regex constants are compiled once, but
 * the CATEGORY_RULES patterns are compiled again on every categoryOf call.
 */
package app.playback2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class SportsHelper {

    // CATEGORY_RULES (below): a regex and its label, checked in order; the first match wins
    public static final java.util.regex.Pattern LIVE_PREFIX =
        java.util.regex.Pattern.compile("(?i)^\\s*(live|en vivo|ao vivo|direct|مباشر)\\s*[:|\\-–]\\s*");
    /**
     * Matches any run of characters that is not a letter, a digit or a plain space; normalizeName
     * turns each run into one space.
     */
    public static final java.util.regex.Pattern NON_ALNUM =
        java.util.regex.Pattern.compile("[^\\p{L}\\p{N} ]+");
    public static final java.util.regex.Pattern WHITESPACE =
        java.util.regex.Pattern.compile("\\s+");
    /**
     * Needs a space on both sides, so normalizeName pads the string first; this lets a separator
     * at the very start or end match too.
     */
    public static final java.util.regex.Pattern VS_SEPARATOR =
        java.util.regex.Pattern.compile(" (vs|versus|v) ");
    /**
     * Order matters because Football is last and broad. For example, "UFC fight night
     * championship" matches rule 2 first and gets "UFC & MMA", not "Football".
     */
    public static final String[][] CATEGORY_RULES = {
        {"(?i)\\b(ski|skiing|ski jumping|biathlon|snowboard|snowboarding|slalom|downhill|cross-country|nordic combined|bobsleigh|bobsled|luge|skeleton|curling|figure skating|speed skating|winter olympics)\\b", "Winter sports"},
        {"(?i)\\b(ufc|mma|bellator|pfl|boxing|fight night)\\b", "UFC & MMA"},
        {"(?i)\\b(wwe|aew|wrestling|smackdown)\\b", "Wrestling"},
        {"(?i)\\b(formula 1|f1|grand prix|motogp|nascar|indycar|qualifying)\\b", "Motorsport"},
        {"(?i)\\b(rugby|six nations|super rugby)\\b", "Rugby"},
        {"(?i)\\b(nfl|redzone|super bowl)\\b", "Am. Football"},
        {"(?i)\\b(nba|basketball|euroleague)\\b", "Basketball"},
        {"(?i)\\b(nhl|hockey)\\b", "Hockey"},
        {"(?i)\\b(mlb|baseball)\\b", "Baseball"},
        {"(?i)\\b(tennis|atp|wta|wimbledon)\\b", "Tennis"},
        {"(?i)\\b(cricket|ipl|t20|test match)\\b", "Cricket"},
        {"(?i)\\b(golf|pga|dp world)\\b", "Golf"},
        {"(?i)\\b(snooker|darts)\\b", "Snooker & Darts"},
        {"(?i)\\b(cycling|tour de france|giro d'italia|vuelta|velodrome)\\b", "Cycling"},
        {"(?i)\\b(athletics|marathon|diamond league|decathlon)\\b", "Athletics"},
        {"(?i)\\b(swimming|diving)\\b", "Swimming"},
        {"(?i)\\b(handball)\\b", "Handball"},
        {"(?i)\\b(volleyball)\\b", "Volleyball"},
        {"(?i)\\b(horse racing|cheltenham|ascot|epsom|grand national)\\b", "Horse racing"},
        {"(?i)\\b(football|soccer|premier league|efl|championship|league one|league two|liga|laliga|serie a|bundesliga|ligue 1|eredivisie|primeira|mls|saudi pro|fa cup|carabao|copa|uefa|fifa|champions league|europa league|conference league|match of the day|match day| vs\\.? | v )\\b", "Football"}
    };

    /**
     * Example: "Real Madrid vs. Barça!" becomes "real madrid vs  barça " after lowercasing and
     * symbol removal, then "real madrid vs barça", then " real madrid v barça " after padding and
     * the vs swap, and finally "real madrid v barça". A null name throws.
     */
    public static String normalizeName(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        s = NON_ALNUM.matcher(s).replaceAll(" ");
        s = WHITESPACE.matcher(s).replaceAll(" ").trim();
        s = " " + s + " ";
        s = VS_SEPARATOR.matcher(s).replaceAll(" v ");
        return s.trim();
    }

    /**
     * Removes only one leading marker and trims the rest: "LIVE: Arsenal v Spurs" becomes "Arsenal
     * v Spurs". A marker with no following colon, bar, hyphen or dash, as in "Live Arsenal", is
     * left in place.
     */
    public static String stripLivePrefix(String name) {
        return LIVE_PREFIX.matcher(name).replaceFirst("").trim();
    }

    /**
     * Returns null for a missing guide or channel, or when the channel has no EPG key; otherwise
     * it asks the guide for the programme at now.
     */
    public static Programme currentProgram(XmltvGuide guide, ChannelInfo channel, long now) {
        if (guide == null || channel == null) return null;
        String id = guide.epgKey(channel);
        if (id.isEmpty()) return null;
        return guide.programmeAt(id, now);
    }

    // Keeps channels whose search text or current programme title contains the query;
    // an empty query keeps the whole list
    public static List<ChannelInfo> filterChannels(List<ChannelInfo> source, String query, XmltvGuide guide, long now) {
        String needle = (query == null) ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A null or blank query returns source itself rather than a copy, unlike uniqueChannels.
        if (needle.isEmpty()) return source;
        List<ChannelInfo> out = new ArrayList<>();
        for (ChannelInfo channel : source) {
            // The query is lowercased, so matching ignores case only if searchKey and titleLower
            // are already lowercase.
            if (channel.searchKey.contains(needle)) { out.add(channel); continue; }
            // With no guide, only searchKey can match; a channel matched by searchKey never
            // reaches this lookup.
            Programme current = (guide == null) ? null : guide.programmeAt(guide.epgKey(channel), now);
            if (current != null && current.titleLower.contains(needle)) out.add(channel);
        }
        return out;
    }

    public static String categoryOf(String title) {
        // Each rule is compiled again on every call, and a title matching no rule gets "Sports".
        // Example: "Wimbledon final" fails the first nine rules and matches Tennis.
        String padded = " " + title + " ";
        for (String[] rule : CATEGORY_RULES) {
            if (java.util.regex.Pattern.compile(rule[0]).matcher(padded).find()) {
                return rule[1];
            }
        }
        return "Sports";
    }

    // Channels of all label groups, de-duplicated by key; without groups the full list is used
    public static ArrayList<ChannelInfo> uniqueChannels(AppState browser) {
        // Returns a new list, so callers may change it without touching channels.
        if (browser.liveChannelsByCategory.isEmpty()) return new ArrayList<>(browser.channels);
        ArrayList<ChannelInfo> out = new ArrayList<>();
        // The first channel seen for a key is kept. The order follows liveChannelsByCategory's
        // value iteration order.
        Set<String> seen = new LinkedHashSet<>();
        for (List<ChannelInfo> list : browser.liveChannelsByCategory.values())
            for (ChannelInfo channel : list) if (seen.add(channel.key)) out.add(channel);
        return out;
    }

    /**
     * Five fixed group labels map to short titles by exact match; any other label, including a
     * near variant, goes through LabelMapper.normalizeCountryName.
     */
    public static String toCategoryTitle(String label) {
        if ("\u26BD LIVE FOOTBALL".equals(label)) return "Football";
        if ("\uD83E\uDD4A UFC / MMA".equals(label)) return "UFC & MMA";
        if ("\uD83C\uDFCE\uFE0F FORMULA 1 / MOTORSPORT".equals(label)) return "Formula 1";
        if ("\uD83C\uDFC9 RUGBY".equals(label)) return "Rugby";
        if ("\uD83C\uDFC6 ALL LIVE SPORTS".equals(label)) return "All sports";
        return LabelMapper.normalizeCountryName(label);
    }

}
