/*
 * Sorts IPTV channels into sports tabs and ranks them. rankEvents drives the work: outside the
 * favourites tab it drops repeated stream URLs, asks scoreEvent how a channel qualifies for the
 * tab, asks computeTimeScore for a title-match score, adds a brand priority plus a picture-quality
 * bonus, then sorts. Category detection runs ordered keyword patterns over names, groups and guide
 * programmes.
 */
package app.playback2;

import app.dispatch.SortComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SportsEventFilter {
    static final String CATEGORY_ALL_EVENTS = "🏆 ALL LIVE SPORTS";
    /**
     * Order matters: index 0 is the favourites tab and indexes 1 to 4 map to football, f1, rugby
     * and ufc in scoreEvent.
     */
    public static final List CATEGORIES = Collections.unmodifiableList(Arrays.asList(new String[]{
            "★ FAVORITES", "⚽ LIVE FOOTBALL", "🏎️ FORMULA 1 / MOTORSPORT", "🏉 RUGBY", "🥊 UFC / MMA", CATEGORY_ALL_EVENTS}));
    /**
     * Rules are tried top to bottom and the first match wins, so specific sports sit above the
     * broad football rule: "Formula E" gives "other" from the motorsport rule before the f1 rule
     * is tried, and "NFL American Football" gives "other" before the football rule sees it.
     */
    public static final Object[][] CATEGORY_RULES = new Object[][]{
            {Pattern.compile("(?i)\\b(ski|skiing|ski jumping|biathlon|snowboard\\w*|slalom|bobsleigh|bobsled|luge|curling|figure skating|speed skating|winter olympics)\\b"), "other"},
            {Pattern.compile("(?i)\\b(moto ?gp|moto2|moto3|superbikes?|wsbk|nascar|indycar|formula e|wec|le mans|wrc|rally|dtm|supercars)\\b"), "other"},
            {Pattern.compile("(?i)\\b(formula ?1|formula one|f1)\\b"), "f1"},
            {Pattern.compile("(?i)\\b(ufc|mma|bellator|pfl|one championship|cage warriors|octagon|invicta|ksw|lfa)\\b"), "ufc"},
            {Pattern.compile("(?i)\\b(boxing|boxe|boxeo|wwe|aew|wrestling|smackdown)\\b"), "other"},
            {Pattern.compile("(?i)\\b(rugby|six nations|super rugby|top 14|urc|all blacks|springboks|nrl)\\b"), "rugby"},
            {Pattern.compile("(?i)\\b(nfl|ncaaf|college football|american football|super bowl|redzone|cfl)\\b"), "other"},
            {Pattern.compile("(?i)\\b(nba|wnba|ncaab|basketball|basket|baloncesto|euroleague|acb)\\b"), "other"},
            {Pattern.compile("(?i)\\b(nhl|hockey|khl|ahl|ohl|whl)\\b"), "other"},
            {Pattern.compile("(?i)\\b(volleyball|volley|voleibol|handball|water polo|futsal|beach soccer|lacrosse|mlb|baseball|softball|cricket|ipl|t20|odi|tennis|atp|wta|wimbledon|roland garros|golf|pga|lpga|snooker|darts|cycling|tour de france|athletics|marathon|swimming|aquatics|diving|badminton|table tennis|gaa|hurling|afl|aussie rules|kabaddi|horse racing|greyhound|racing tv|sky sports racing|ncaa|equestrian|gymnastics|bowling|poker|esports)\\b"), "other"},
            {Pattern.compile("(?i)\\b(football|soccer|futbol|fútbol|futebol|calcio|fussball|premier league|epl|champions league|europa league|conference league|ucl|uel|la ?liga|liga|serie a|bundesliga|ligue 1|eredivisie|primeira|mls|efl|fa cup|carabao|copa|uefa|fifa|saud[ií] pro league|pro league|super lig|eliteserien|allsvenskan|real madrid|barcelona|match of the day)\\b"), "football"}
    };
    public static final Pattern LIVE_CHANNEL_PATTERN = Pattern.compile("(?i)\\b(bein sports?|sky sports football|sky sports premier league|tnt sports|premier sports|laliga tv|dazn|movistar laliga)\\b");
    /**
     * Matches vs, vs. or a lone v as a word, or a spaced hyphen, to spot match-up titles such as
     * "A v B".
     */
    public static final Pattern VS_PATTERN = Pattern.compile("(?i)\\b(vs\\.?|v)\\b| - ");
    public static final Pattern SPORTS_PATTERN = Pattern.compile("(?i)\\b(sports?|sport|espn|eurosport|dazn|fox sports|arena|ppv)\\b");
    public static final Pattern DATE_PATTERN = Pattern.compile("\\b(20\\d\\d)-(\\d\\d)-(\\d\\d)\\b");
    /**
     * A name carrying any of these phrases makes scoreEvent return 0 whatever tab is chosen.
     */
    public static final Pattern NO_EVENT_PATTERN = Pattern.compile("(?i)\\b(no event|no events|offline|no stream|event not started|not live)\\b");

    // 1: the current guide programme matches, 2: one starting within two hours matches,
    // 3: the channel itself matches, 0: no match.
    public static int scoreEvent(String selectedCategory, ChannelInfo channel, XmltvGuide guide, long nowMillis) {
        String category;
        if (channel == null) return 0;
        // A yyyy-MM-dd date in the name sets an end of 23:59:59 UTC on that day, and the channel
        // is dropped only after a further full day, so a name dated day D stays eligible through
        // day D+1. A nowMillis of 0 or less skips the check.
        if (channel.name != null && nowMillis > 0) {
            Matcher date = DATE_PATTERN.matcher(channel.name);
            if (date.find()) {
                Calendar end = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                end.clear();
                try {
                    // Non-lenient fields make getTimeInMillis throw on an impossible date such as
                    // month 13; the exception is swallowed and the channel is kept.
                    end.setLenient(false);
                    end.set(Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)) - 1, Integer.parseInt(date.group(3)), 23, 59, 59);
                    if (end.getTimeInMillis() + 86_400_000L < nowMillis) return 0;
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (matchesPattern(channel.name, NO_EVENT_PATTERN)) return 0;
        // The all-events tab maps to the empty category, which categoryMatches treats as any
        // detected category; the favourites tab and unknown names map to null and score 0.
        if (CATEGORY_ALL_EVENTS.equals(selectedCategory)) category = "";
        else if (CATEGORIES.get(1).equals(selectedCategory)) category = "football";
        else if (CATEGORIES.get(2).equals(selectedCategory)) category = "f1";
        else if (CATEGORIES.get(3).equals(selectedCategory)) category = "rugby";
        else if (CATEGORIES.get(4).equals(selectedCategory)) category = "ufc";
        else category = null;
        if (category == null) return 0;

        // The channel's own category comes from its name, then its group; failing both, a known
        // live-football channel counts as football.
        String titleCategory = detectCategory(channel.name);
        if (titleCategory.isEmpty()) titleCategory = detectCategory(channel.group);
        String channelCategory = "";
        if (!titleCategory.isEmpty()) channelCategory = titleCategory;
        else if (matchesPattern(channel.name, LIVE_CHANNEL_PATTERN) || matchesPattern(channel.group, LIVE_CHANNEL_PATTERN)) channelCategory = "football";
        boolean sportsChannel = matchesPattern(channel.name, SPORTS_PATTERN) || matchesPattern(channel.group, SPORTS_PATTERN);
        // The current programme decides first. If it has a category other than the tab's, the
        // channel scores 0 unless its name or group category matches; otherwise up to four
        // upcoming programmes starting within two hours are checked.
        if (guide != null && guide.loaded && !guide.epgKey(channel).isEmpty()) {
            Programme current = guide.programmeAt(guide.epgKey(channel), nowMillis);
            String currentCategory = current == null ? "" : resolveCategory(current, channelCategory);
            if (categoryMatches(category, currentCategory)) return 1;
            if (!currentCategory.isEmpty() && !categoryMatches(category, titleCategory)) return 0;
            for (Programme item : guide.upcoming(guide.epgKey(channel), nowMillis, 4)) {
                if (item.start > nowMillis + 7_200_000L) break;
                if (categoryMatches(category, resolveCategory(item, channelCategory))) return 2;
            }
        }
        // For example, tab F1 and channel "Sky Sports F1" get category f1 from the name and return
        // 3. In the all-events tab a sporty-looking name or group also returns 3 with no category.
        if (categoryMatches(category, channelCategory)) return 3;
        return category.isEmpty() && sportsChannel ? 3 : 0;
    }

    /**
     * A null or empty actual category never matches; an empty selection matches any non-empty
     * category.
     */
    public static boolean categoryMatches(String selected, String actual) {
        return actual != null && !actual.isEmpty() && (selected.isEmpty() || selected.equals(actual));
    }

    public static boolean hasSportsKeyword(String name) {
        return name != null && !name.isEmpty() && SPORTS_KEYWORD_PATTERN.matcher(name).find();
    }

    public static boolean matchesPattern(String value, Pattern pattern) {
        return value != null && !value.isEmpty() && pattern.matcher(value).find();
    }

    /**
     * Secondary score for a channel that already qualified: status 1 rates the current programme,
     * status 2 keeps the best rating among programmes starting within two hours, and status 3 or a
     * missing guide falls back to a priority from the normalised channel name.
     */
    public static int computeTimeScore(ChannelInfo channel, int statusPriority, XmltvGuide guide, long nowMillis) {
        boolean hasGuide = guide != null && guide.loaded && guide.epgKey(channel) != null && !guide.epgKey(channel).isEmpty();
        if (statusPriority == 1 && hasGuide) {
            Programme current = guide.programmeAt(guide.epgKey(channel), nowMillis);
            return current != null ? TitleMatcher.matchScore(current.title, current.description) : 0;
        }
        if (statusPriority == 2 && hasGuide) {
            int best = 0;
            for (Programme item : guide.upcoming(guide.epgKey(channel), nowMillis, 4)) {
                if (item.start > nowMillis + 7_200_000L) break;
                best = Math.max(best, TitleMatcher.matchScore(item.title, item.description));
            }
            return best;
        }
        return TitleMatcher.categoryPriority(TitleMatcher.normalize(channel.name));
    }

    /**
     * Title first, then description; when neither has a keyword but the title looks like a
     * match-up, the channel's category is borrowed, so "A v B" on a rugby channel counts as rugby.
     */
    public static String resolveCategory(Programme programme, String channelCategory) {
        String category = detectCategory(programme.title);
        if (category.isEmpty()) category = detectCategory(programme.description);
        if (category.isEmpty() && matchesPattern(programme.title, VS_PATTERN)) return channelCategory;
        return category;
    }

    /**
     * First matching rule's category, or an empty string for null, empty or unmatched text.
     */
    public static String detectCategory(String value) {
        if (value == null || value.isEmpty()) return "";
        for (Object[] item : CATEGORY_RULES) {
            if (((Pattern) item[0]).matcher(value).find()) return (String) item[1];
        }
        return "";
    }

    /**
     * First standalone number from 1 to 10 after quality tags are blanked: "TNT Sports 3 HD" gives
     * 3, while no number, or only numbers above 10 as in "Sky Sports+ 12", gives 99.
     */
    public static int parseEventNumber(String name) {
        if (name == null) return 99;
        name = QUALITY_TAG_PATTERN.matcher(name).replaceAll(" ");
        Matcher number = NUMBER_PATTERN.matcher(name);
        return number.find() ? Integer.parseInt(number.group(1)) : 99;
    }

    public static final Pattern QUALITY_TAG_PATTERN = Pattern.compile(
            "(?i)\\b(4k|uhd|hdr|fhd|1080p|720p|50fps|60fps|hevc)\\b");
    /**
     * First matching rule sets the brand score; names matching none keep the default of 10 in
     * rankEvents.
     */
    public static final Object[][] CHANNEL_PRIORITY_RULES = new Object[][]{
            {100, Pattern.compile("(?i)\\b(bein|ssc|alkass|al kass|abu dhabi sports?)\\b"
                    + "|sky sports main event|sky sports ultra hdr")},
            {95, Pattern.compile("(?i)sky sports premier league|sky sports pl\\b")},
            {90, Pattern.compile("(?i)sky sports football")},
            {85, Pattern.compile("(?i)\\btnt sports\\b")},
            {75, Pattern.compile("(?i)sky sports ?(\\+|plus)"
                    + "|\\b(espn|nbc|usa network|fs1|cbs sports|fox sports)\\b")},
            {70, Pattern.compile("(?i)\\b(premier sports|dazn|canal\\+|movistar"
                    + "|sky sport (uno|bundesliga)|supersport|viaplay)")},
            {60, Pattern.compile("(?i)\\b(bbc one|bbc 1|itv ?1|itv ?4|stv)\\b")},
            {40, Pattern.compile("(?i)\\b(bahrain sports?|dubai sports?|sharjah sports?"
                    + "|oman sports?|kuwait sports?|arena sports?|sport tv)\\b")},
            {20, Pattern.compile("(?i)sky sports mix")},
    };
    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\b([1-9]|10)\\b");
    public static final Pattern SPORTS_KEYWORD_PATTERN = Pattern.compile("(?i)\\b(sports?|football|soccer|f1|formula|motor\\s*sport"
            + "|racing|rugby|bein|sky\\s*sports|tnt\\s*sports|dazn|espn|eurosport|arena|ppv"
            + "|event|match|premier|champions|ucl|la\\s*liga|serie\\s*a|bundesliga|ufc|golf|tennis"
            + "|nba|nfl|nhl|cricket|motogp)\\b");

    public static ArrayList rankEvents(String selectedCategory, ArrayList items,
                                       HashSet favorites, XmltvGuide guide, long nowMillis) {
        // Favorites tab -- saved channels in list order.
        if (CATEGORIES.get(0).equals(selectedCategory)) {
            ArrayList out = new ArrayList();
            for (ChannelInfo info : (ArrayList<ChannelInfo>) items) {
                if (favorites != null && favorites.contains(info.key)) out.add(info);
            }
            return out;
        }

        // All other tabs -- filter, score, sort.
        ArrayList ranked = new ArrayList();
        // Only the first entry for each stream is kept.
        Set seenStreamUrls = new LinkedHashSet();
        // Counts every input item, skipped ones included, so each kept event records its index in
        // the original list.
        int order = 0;
        for (ChannelInfo info : (ArrayList<ChannelInfo>) items) {
            if (!seenStreamUrls.add(info.url)) { order++; continue; }

            int statusPriority = scoreEvent(selectedCategory, info, guide, nowMillis);
            if (statusPriority <= 0) { order++; continue; }
            RankedEvent event = new RankedEvent(info, statusPriority, order++,
                    computeTimeScore(info, statusPriority, guide, nowMillis));

            String name = info.name;
            int score = 10;
            if (name != null) {
                for (Object[] rule : CHANNEL_PRIORITY_RULES) {
                    if (((Pattern) rule[1]).matcher(name).find()) {
                        score = (Integer) rule[0];
                        String lower = name.toLowerCase(Locale.ROOT);
                        // Numbered overflow channels are demoted: "TNT Sports 6" hits the 85 rule,
                        // contains "tnt sports" and has number 6, so it scores 45. A name with no
                        // number parses to 99 and keeps its brand score.
                        if ((score == 85 || score == 75)
                                && (lower.contains("tnt sports") || lower.contains("sky sports+") || lower.contains("sky sports plus"))
                                && parseEventNumber(name) >= 5 && parseEventNumber(name) < 99) {
                            score = 45;
                        }
                        break;
                    }
                }
            }
            // Bonus is 4 for 4k, uhd or hdr, 3 for fhd, 1080p or raw, and 2 for hd; "beIN Sports 1
            // HD" ends with score 100 + 2 = 102 and position 1.
            int quality = 0;
            if (name != null) {
                String lowerName = name.toLowerCase(Locale.ROOT);
                if (Pattern.compile("\\b(4k|uhd|hdr)\\b").matcher(lowerName).find()) quality = 4;
                else if (Pattern.compile("\\b(fhd|1080p|raw)\\b").matcher(lowerName).find()) quality = 3;
                else if (Pattern.compile("\\bhd\\b").matcher(lowerName).find()) quality = 2;
            }
            event.score = score + quality;
            event.position = parseEventNumber(name);
            ranked.add(event);
        }
        Collections.sort(ranked, new SortComparator(21));
        ArrayList out = new ArrayList(ranked.size());
        for (RankedEvent event : (ArrayList<RankedEvent>) ranked) out.add(event.channel);
        return out;
    }
}
