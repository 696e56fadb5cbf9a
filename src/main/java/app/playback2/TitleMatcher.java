package app.playback2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Index of today's and tomorrow's real sports events, used to tell whether a programme title is a
 * known live event. rebuildIndex runs on a worker thread: it builds a new index and publishes it
 * whole through one volatile field, so readers see either the old or the new index.
 */
public abstract class TitleMatcher {
    public static volatile boolean hasEntries;
    /** Changes on every rebuildIndex, so memoised rankings can tell the index changed. */
    public static volatile int generation;
    /** Longest name, in words, looked up in a title. */
    public static final int MAX_WORDS = 6;
    /** League words too generic to stand for a league on their own. */
    public static final HashSet<String> GENERIC_WORDS = new HashSet<>(java.util.Arrays.asList(
            "league", "cup", "championship", "series", "tour", "open", "division", "premier"));

    /** Normalised home, away, event and league of one event. */
    static final class Entry {
        final String home;
        final String away;
        final String event;
        final String league;

        Entry(SportsEvent source) {
            home = normalize(source.home);
            away = normalize(source.away);
            event = normalize(source.event);
            league = normalize(source.league);
        }
    }

    /** Team and event names to their events; league names (and their endings) to event counts. */
    static final class Index {
        final HashMap<String, List<Entry>> names = new HashMap<>();
        final HashMap<String, Integer> leagues = new HashMap<>();
    }

    static volatile Index index = new Index();

    public static void rebuildIndex(List<SportsEvent> events) {
        Index built = new Index();
        for (SportsEvent event : events) {
            Entry entry = new Entry(event);
            addName(built, entry.home, entry);
            addName(built, entry.away, entry);
            addName(built, entry.event, entry);
            String[] words = entry.league.split(" ");
            // The full league name and its endings, so "english premier league" also counts for a
            // channel named "premier league".
            for (int start = 0; start < words.length; start++) {
                String key = join(words, start, words.length);
                if (key.length() < 5 || GENERIC_WORDS.contains(key)) continue;
                Integer count = built.leagues.get(key);
                built.leagues.put(key, count == null ? 1 : count + 1);
            }
        }
        index = built;
        hasEntries = !events.isEmpty();
        generation++;
    }

    static void addName(Index built, String name, Entry entry) {
        if (name.length() < 3) return;
        List<Entry> list = built.names.get(name);
        if (list == null) {
            list = new ArrayList<>();
            built.names.put(name, list);
        }
        list.add(entry);
    }

    static String join(String[] words, int from, int to) {
        StringBuilder joined = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) joined.append(' ');
            joined.append(words[i]);
        }
        return joined.toString();
    }

    /** True when name appears in text as whole words; both normalised. */
    static boolean containsWords(String text, String name) {
        return !name.isEmpty() && (" " + text + " ").contains(" " + name + " ");
    }

    /**
     * 0 when the title names no known event; otherwise larger is a better match: 100 for the
     * event name or both teams in the title, 80 for one team in the title and the other in the
     * description, 40 for one team in a title that reads as a fixture ("x v y"); 5 more when the
     * event's league is named too.
     */
    public static int matchScore(String title, String description) {
        Index idx = index;
        if (idx.names.isEmpty() || title == null) return 0;
        String titleText = normalize(SportsHelper.stripLivePrefix(title));
        String descText = normalize(description);
        int best = 0;
        for (Entry entry : candidates(idx, titleText)) {
            int score;
            boolean home = containsWords(titleText, entry.home);
            boolean away = containsWords(titleText, entry.away);
            if (containsWords(titleText, entry.event) || (home && away)) score = 100;
            else if ((home && containsWords(descText, entry.away)) || (away && containsWords(descText, entry.home))) score = 80;
            else if ((home || away) && containsWords(titleText, "v")) score = 40;
            else continue;
            if (containsWords(titleText, entry.league) || containsWords(descText, entry.league)) score += 5;
            best = Math.max(best, score);
        }
        return best;
    }

    /** Events whose team or event name appears in the text as a run of up to MAX_WORDS words. */
    static List<Entry> candidates(Index idx, String text) {
        if (text.isEmpty()) return Collections.emptyList();
        String[] words = text.split(" ");
        ArrayList<Entry> found = new ArrayList<>();
        for (int start = 0; start < words.length; start++) {
            for (int end = start + 1; end <= words.length && end - start <= MAX_WORDS; end++) {
                List<Entry> list = idx.names.get(join(words, start, end));
                if (list != null) found.addAll(list);
            }
        }
        return found;
    }

    /** Null-safe SportsHelper.normalizeName. */
    public static String normalize(String name) {
        return name == null ? "" : SportsHelper.normalizeName(name);
    }

    /**
     * Score of a (normalised) channel name against the index: the number of today's events of
     * the biggest league it names, plus 10 for each event whose team it names; 0 when nothing
     * matches.
     */
    public static int categoryPriority(String normalizedName) {
        Index idx = index;
        if (normalizedName == null || normalizedName.isEmpty() || idx.names.isEmpty()) return 0;
        String[] words = normalizedName.split(" ");
        int league = 0;
        for (int start = 0; start < words.length; start++) {
            for (int end = start + 1; end <= words.length && end - start <= MAX_WORDS; end++) {
                Integer count = idx.leagues.get(join(words, start, end));
                if (count != null) league = Math.max(league, count);
            }
        }
        return league + 10 * candidates(idx, normalizedName).size();
    }
}
