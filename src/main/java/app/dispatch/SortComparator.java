/*
 * Puts many unrelated orderings behind one Comparator, chosen by the kind fixed at construction.
 * Each kind casts both arguments to the type it expects, so an instance must only sort that type.
 * Kind 0 is the stream ordering used by Dispatcher.selectWeighted. Kind 7 builds fresh kind 9 and
 * kind 10 comparators to rank whole lists of tracks. Any kind without its own case falls back to
 * timestamp order.
 */
package app.dispatch;

import entries.RankedEntry;

import app.playback2.ChannelInfo;
import app.playback2.IptvUtils;
import app.playback2.LanguageUtils;
import app.playback2.Programme;
import app.playback2.RankedEvent;
import app.playback2.TitleParser;

import stream.StreamItem;

import collect.ActiveChain;
import collect.CompareChain;
import collect.ValueOrder;

import loading.Channel;

import scoring.ScoreEntry;

import format.TrackFormat;

import trackselection.SortOrder;
import trackselection.TrackCandidate;
import trackselection.TrackChoice;
import trackselection.TrackInfo;
import trackselection.TrackOption;

import entries.IndexedEntry;
import entries.TimedEntry;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Comparator whose ordering is chosen by {@code kind}.
 */
public final class SortComparator implements Comparator {

    public final int kind;

    public SortComparator(int discriminator) {
        this.kind = discriminator;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 26: {
                IndexedEntry left = (IndexedEntry) first;
                IndexedEntry right = (IndexedEntry) second;
                // Ascending by the item's index, narrowed to int first.
                return Integer.compare((int) left.item.index, (int) right.item.index);
            }
            case 25: {
                ScoreEntry left = (ScoreEntry) first;
                ScoreEntry right = (ScoreEntry) second;
                // Arguments are swapped, so a higher score comes first.
                return Integer.compare((int) right.score, (int) left.score);
            }
            case 24: {
                byte[] left = (byte[]) first;
                byte[] right = (byte[]) second;
                // A shorter array always comes first. Arrays of equal length are compared byte by
                // byte as signed values, so {1,2} precedes {1,3}, and 0x7F precedes 0x80 because
                // the latter is -128.
                if (left.length == right.length) {
                    for (int i = 0; i < left.length; i++) {
                        byte a = left[i];
                        byte b = right[i];
                        if (a != b) {
                            return a - b;
                        }
                    }
                    return 0;
                }
                return left.length - right.length;
            }
            case 23: {
                Channel left = (Channel) first;
                Channel right = (Channel) second;
                float leftScore = left.score;
                float rightScore = right.score;
                // Ascending score; Float.compare puts -0.0 before 0.0 and NaN after every other
                // value.
                int result = Float.compare(leftScore, rightScore);
                return result;
            }
            case 22: {
                Channel left = (Channel) first;
                Channel right = (Channel) second;
                int leftIndex = left.index;
                int rightIndex = right.index;
                // Ascending index, computed by subtraction.
                return leftIndex - rightIndex;
            }
            case 21: {
                RankedEvent left = (RankedEvent) first;
                RankedEvent right = (RankedEvent) second;
                // Group ascending, then rank descending, score descending, position ascending and
                // finally order ascending.
                int result = Integer.compare(left.group, right.group);
                if (result == 0) {
                    result = Integer.compare((int) right.rank, (int) left.rank);
                    if (result == 0) {
                        result = Integer.compare((int) right.score, (int) left.score);
                        if (result == 0) {
                            result = Integer.compare((int) left.position, (int) right.position);
                            if (result == 0) {
                                result = Integer.compare((int) left.order, (int) right.order);
                            }
                        }
                    }
                }
                return result;
            }
            case 20: {
                RankedEvent left = (RankedEvent) first;
                RankedEvent right = (RankedEvent) second;
                // Higher rank first, with ties broken by ascending order.
                int result = Integer.compare(right.rank, left.rank);
                if (result == 0) {
                    result = Integer.compare((int) left.order, (int) right.order);
                }
                return result;
            }
            case 19:
                // Numeric order when both parse as integers, text order otherwise
                try {
                    // If both strings parse, the comparison is numeric, so "9" precedes "10". If
                    // either fails, both are compared as text, so "9" against "a" uses character
                    // order.
                    return Integer.compare(Integer.parseInt((String) first), Integer.parseInt((String) second));
                } catch (Exception e) {
                    return ((String) first).compareTo((String) second);
                }
            case 18: {
                String a = (String) first;
                String b = (String) second;
                Locale locale = Locale.ROOT;
                // Strings containing "english" in any case come first, then the later parsed year,
                // then case-insensitive text.
                boolean aEn = a.toLowerCase(locale).contains("english");
                boolean bEn = b.toLowerCase(locale).contains("english");
                if (aEn != bEn) {
                    return aEn ? -1 : 1;
                }
                int aYear = TitleParser.parseYear(a);
                int bYear = TitleParser.parseYear(b);
                if (aYear != bYear) {
                    return Integer.compare(bYear, aYear);
                }
                return a.compareToIgnoreCase(b);
            }
            case 17: {
                String leftUrl = (String) first;
                String rightUrl = (String) second;
                // Ascending by the value the language classifier returns for each string.
                int leftPriority = LanguageUtils.classifyLanguage(leftUrl);
                int rightPriority = LanguageUtils.classifyLanguage(rightUrl);
                int priorityResult = Integer.compare(leftPriority, rightPriority);
                return priorityResult;
            }
            case 16: {
                Object[] left = (Object[]) first;
                Object[] right = (Object[]) second;
                // Element 1 ascending, then element 2 descending, then element 3 ascending.
                // Element 0 is ignored.
                int result = Integer.compare((int) ((Integer) left[1]), (int) ((Integer) right[1]));
                if (result == 0) {
                    result = Integer.compare((int) ((Integer) right[2]), (int) ((Integer) left[2]));
                    if (result == 0) {
                        result = Integer.compare((int) ((Integer) left[3]), (int) ((Integer) right[3]));
                    }
                }
                return result;
            }
            case 15: {
                String left = (String) first;
                // Ascending category order, with ties broken by case-insensitive name.
                int leftGroup = IptvUtils.categoryOrder(left);
                String right = (String) second;
                int rightGroup = IptvUtils.categoryOrder(right);
                int numericCompare = Integer.compare(leftGroup, rightGroup);
                return (numericCompare == 0) ? left.compareToIgnoreCase(right) : numericCompare;
            }
            case 14: {
                ChannelInfo left = (ChannelInfo) first;
                ChannelInfo right = (ChannelInfo) second;
                int leftYear = left.year;
                int rightYear = right.year;
                // Newer year first, ties by name ignoring case.
                return leftYear != rightYear ? Integer.compare(rightYear, leftYear) : left.name.compareToIgnoreCase(right.name);
            }
            case 13: {
                String[] l = (String[]) first;
                String[] r = (String[]) second;
                // Element 2 is compared as text in descending order, so "2021" precedes "2019" and
                // "999" precedes "1000". Ties use element 1 case-insensitively.
                int yearCmp = r[2].compareTo(l[2]);
                if (yearCmp == 0) {
                    return l[1].compareToIgnoreCase(r[1]);
                }
                return yearCmp;
            }
            case 12:
                // Larger Integer values come first, computed by subtraction.
                return (Integer)((Map.Entry)second).getValue() - (Integer)((Map.Entry)first).getValue();
            case 11: {
                Programme a = (Programme) first;
                Programme b = (Programme) second;
                return Long.compare(a.start, b.start);
            }
            case 10: {
                TrackInfo a = (TrackInfo) first;
                TrackInfo b = (TrackInfo) second;
                ValueOrder order;
                // The direction depends only on the first argument. If it is within limits and
                // supported, the default ordering is used, otherwise the reverse. The primary
                // value is compared, then the secondary.
                if (a.withinLimits && a.supported) {
                    order = SortOrder.DEFAULT_ORDERING;
                } else {
                    order = SortOrder.DEFAULT_ORDERING.reverse();
                }
                ActiveChain chain = ActiveChain.START;
                // getClass throws NullPointerException when settings is null.
                a.settings.getClass();
                return chain.compareWith(a.primaryValue, b.primaryValue, order)
                        .compareWith(a.secondaryValue, b.secondaryValue, order).result();
            }
            case 9:
                return TrackInfo.comparePreferences((TrackInfo) first, (TrackInfo) second);
            case 8:
                // Only the first choice in each list is compared.
                return ((TrackChoice) ((List) first).get(0)).compareChoice((TrackChoice) ((List) second).get(0));
            case 7: {
                List<TrackInfo> firstList = (List<TrackInfo>) first;
                List<TrackInfo> secondList = (List<TrackInfo>) second;
                // Lists are ranked by their best track under kind 9, then by size, where the
                // longer list compares greater, then by their best track under kind 10.
                TrackInfo firstBest = (TrackInfo) Collections.max(firstList, new SortComparator(9));
                TrackInfo secondBest = (TrackInfo) Collections.max(secondList, new SortComparator(9));
                return CompareChain.fromResult(TrackInfo.comparePreferences(firstBest, secondBest)).compareInts(firstList.size(), secondList.size()
                    ).compareWith((TrackInfo) Collections.max(firstList, new SortComparator(10)),
                            (TrackInfo) Collections.max(secondList, new SortComparator(10)), new SortComparator(10)).result();
            }
            case 6:
                // Each list's natural maximum is found first, and only those two candidates are
                // compared.
                return ((TrackCandidate) Collections.max((List) first)).compareCandidate((TrackCandidate) Collections.max((List) second));
            case 5:
                // Ascending by the group index of each list's first option.
                return Integer.compare(((TrackOption) ((List) first).get(0)).groupIndex, ((TrackOption) ((List) second).get(0)).groupIndex);
            case 4: {
                // -1 sorts before every other value
                int a = (Integer) first;
                Integer b = (Integer) second;
                if (a == -1) {
                    return b == -1 ? 0 : -1;
                }
                return b == -1 ? 1 : (Integer) a - b;
            }
            case 3:
                // Higher priority first.
                return ((TrackFormat) second).priority - ((TrackFormat) first).priority;
            case 2: {
                RankedEntry left = (RankedEntry) first;
                RankedEntry right = (RankedEntry) second;
                // Rank, title and key are all compared in descending order.
                int result = Integer.compare(right.rank, left.rank);
                if (result == 0) {
                    result = right.title.compareTo(left.title);
                    if (result == 0) {
                        result = right.key.compareTo(left.key);
                    }
                }
                return result;
            }
            case 1: {
                RankedEntry secondEntry = (RankedEntry) second;
                RankedEntry firstEntry = (RankedEntry) first;
                // Higher score first, then title and key ascending.
                int result = Integer.compare(secondEntry.score, firstEntry.score);
                if (result == 0) {
                    result = firstEntry.title.compareTo(secondEntry.title);
                    if (result == 0) {
                        result = firstEntry.key.compareTo(secondEntry.key);
                    }
                }
                return result;
            }
            case 0: {
                StreamItem left = (StreamItem) first;
                StreamItem right = (StreamItem) second;
                // Lower priority value first, then url ascending. selectWeighted relies on this to
                // group equal priorities at the front.
                int result = Integer.compare(left.priority, right.priority);
                if (result == 0) {
                    return left.url.compareTo(right.url);
                }
                return result;
            }
            default: {
                // Any kind without its own case compares timestamps ascending.
                TimedEntry a = (TimedEntry) first;
                TimedEntry b = (TimedEntry) second;
                return Long.compare(a.timestamp, b.timestamp);
            }
        }
    }
}
