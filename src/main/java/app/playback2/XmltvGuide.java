/*
 * Holds an XMLTV programme guide in concurrent maps that other threads can read while loads run:
 * programme lists per channel key sorted by start time, aliases from channel keys to guide keys,
 * and channel icon URLs. load fetches a URL and hands the body to parse, which replaces the whole
 * guide, while loadForChannels adds programmes for chosen channels without overwriting existing
 * lists. reset clears everything and bumps a generation counter that loadForChannels checks after
 * parsing, so results from a load started before a reset are dropped. The lookups rely on sorted
 * lists, because floorIndex binary-searches them.
 */
package app.playback2;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.core.ChannelNameIndex;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class XmltvGuide {
    public static final Comparator<Programme> BY_START = (left, right) -> Long.compare(left.start, right.start);
    /**
     * programmesFor trims and lower-cases keys before the lookup, so lists stored under other
     * spellings are not found.
     */
    public final ConcurrentHashMap<String, List<Programme>> programmes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> aliases = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> channelIcons = new ConcurrentHashMap<>();
    public volatile boolean loaded = false;
    /**
     * loadForChannels compares this against the value its caller passed in; each reset increments
     * it.
     */
    public volatile int generation = 0;

    /** Binary search for the last programme starting at or before the given time; -1 if none. */
    public static int floorIndex(long time, List<Programme> list) {
        // Tracing starts of 10, 20 and 30 with time 25: the search probes index 1 (20 ≤ 25, so
        // found = 1), then index 2 (30 > 25), and returns 1; time 5 returns -1.
        int high = list.size() - 1;
        int low = 0;
        int found = -1;
        while (low <= high) {
            // This parses as (low + high) >>> 1, and the unsigned shift keeps the midpoint correct
            // even if the sum overflows.
            int mid = low + high >>> 1;
            if (list.get(mid).start <= time) {
                low = mid + 1;
                found = mid;
                continue;
            }
            mid--;
            high = mid;
        }
        return found;
    }

    /** Wraps the stream and unpacks it when it starts with the gzip magic bytes. */
    public static FilterInputStream openStream(InputStream stream) throws IOException {
        // Room for two pushed-back bytes lets the header be peeked and then read again by
        // whichever stream is returned.
        PushbackInputStream pushback = new PushbackInputStream(new SizeLimitInputStream(stream), 2);
        byte[] header = new byte[2];
        int read = pushback.read(header);
        if (read > 0) {
            // Only the bytes actually read are pushed back; an empty stream returns -1, and
            // nothing is unread.
            pushback.unread(header, 0, read);
        }
        // 0x1f 0x8b is the gzip signature; anything else, including streams shorter than two
        // bytes, is passed through as plain XML.
        if (read == 2 && (header[0] & 0xff) == 31 && (header[1] & 0xff) == 139) {
            return new GZIPInputStream(pushback);
        }
        return pushback;
    }

    public static String normalizeKey(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Parses an XMLTV time such as "20240101123000 +0100"; returns -1 when it cannot be read. */
    public static long parseTime(String s, Calendar calendar) {
        if (s == null) {
            return -1L;
        }
        String text = s.trim();
        int length = text.length();
        int index = 12;
        if (length < 12) {
            return -1L;
        }
        int sign = 0;
        try {
            int year = Integer.parseInt(text.substring(0, 4));
            int month = Integer.parseInt(text.substring(4, 6)) - 1;
            int day = Integer.parseInt(text.substring(6, 8));
            int hour = Integer.parseInt(text.substring(8, 10));
            int minute = Integer.parseInt(text.substring(10, 12));
            // Seconds are read only when there are at least 14 characters and the 13th is a digit;
            // otherwise they are 0.
            int second = text.length() >= 14 && Character.isDigit(text.charAt(12)) ? Integer.parseInt(text.substring(12, 14)) : 0;
            // clear() zeroes every field, including milliseconds, so values left from an earlier
            // parse with the same calendar cannot leak in.
            calendar.clear();
            calendar.set(year, month, day, hour, minute, second);
            long timeInMillis = calendar.getTimeInMillis();
            int offsetStart;
            while (true) {
                int textLength = text.length();
                offsetStart = -1;
                if (index >= textLength) {
                    break;
                }
                char ch = text.charAt(index);
                if (ch == '+') {
                    offsetStart = index + 1;
                    sign = 1;
                    break;
                }
                if (ch == '-') {
                    offsetStart = index + 1;
                    sign = -1;
                    break;
                }
                index++;
            }
            // For "20240101123000 +0100", the fields give 12:30:00 in the calendar's zone, the
            // scan stops at '+', and the offset is 60 minutes. Subtracting 3,600,000 ms gives
            // 11:30:00 UTC when the calendar is in UTC.
            if (sign != 0) {
                int offsetEnd = offsetStart + 4;
                // An offset shorter than four characters is ignored, and the time stays in the
                // calendar's zone.
                if (offsetEnd <= text.length()) {
                    int minutesStart = offsetStart + 2;
                    return timeInMillis - sign * ((Integer.parseInt(text.substring(offsetStart, minutesStart)) * 60L
                            + Integer.parseInt(text.substring(minutesStart, offsetEnd))) * 60000L);
                }
            }
            return timeInMillis;
        } catch (Exception e) {
            return -1L;
        }
    }

    public static String buildXmltvUrl(String server, String username, String password) throws Exception {
        // HttpUrl.parse returns null for addresses it cannot read, which is reported as an invalid
        // server; addQueryParameter percent-encodes the credentials.
        HttpUrl url = HttpUrl.parse(IptvUtils.normalizeBaseUrl(server) + "/xmltv.php");
        if (url == null) {
            throw new Exception("The server address is invalid.");
        }
        HttpUrl.Builder builder = url.newBuilder();
        builder.addQueryParameter("username", username);
        builder.addQueryParameter("password", password);
        return builder.build().toString();
    }

    public final int loadForChannels(InputStream stream, ArrayList<ChannelInfo> channels, long now, long pastWindow,
            long futureWindow, int expectedGeneration) throws IOException, ParserConfigurationException, SAXException {
        FilterInputStream input = openStream(stream);
        ChannelNameIndex nameIndex = new ChannelNameIndex();
        HashSet<String> knownChannelIds = new HashSet<>();
        HashMap<String, String> channelAliases = new HashMap<>();
        HashSet<String> wantedChannelIds = new HashSet<>();
        HashMap<String, List<Programme>> found = new HashMap<>();
        // The handler receives a UTC calendar and a window that runs from now minus pastWindow to
        // now plus futureWindow.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        // External entity loading is switched off where the parser supports it; a parser that
        // rejects these features is used as it is.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // parser does not support switching these off
        }
        factory.newSAXParser()
                .parse(new BufferedInputStream(input, 16384),
                new GuideXmlHandler(channels, knownChannelIds, nameIndex, channelAliases, wantedChannelIds, utc,
                        now - pastWindow, now + futureWindow, found));
        // the guide was reset while parsing
        if (expectedGeneration != generation) {
            return 0;
        }
        // Lists are sorted for floorIndex, and putIfAbsent leaves any list already stored under a
        // key untouched.
        for (Map.Entry<String, List<Programme>> entry : found.entrySet()) {
            Collections.sort(entry.getValue(), BY_START);
            programmes.putIfAbsent(entry.getKey(), entry.getValue());
        }
        int matched = 0;
        // An alias is kept only when its guide key received programmes in this pass; matched
        // counts those aliases and is the return value.
        for (Map.Entry<String, String> entry : channelAliases.entrySet()) {
            if (found.containsKey(entry.getValue())) {
                aliases.put(entry.getKey(), entry.getValue());
                matched++;
            }
        }
        // Throws only when both found and knownChannelIds stayed empty; a guide that filled
        // knownChannelIds but matched nothing returns 0 without an error.
        if (found.isEmpty() && knownChannelIds.isEmpty()) {
            throw new IOException("This link is not an XMLTV guide.");
        }
        // Only a pass with at least one matched alias marks the guide loaded, and this method
        // never clears the flag.
        if (matched > 0) {
            loaded = true;
        }
        return matched;
    }

    public final void reset() {
        // Incrementing first lets a loadForChannels call that is already parsing see the mismatch
        // and discard its results.
        generation++;
        programmes.clear();
        aliases.clear();
        channelIcons.clear();
        loaded = false;
    }

    public final Programme programmeAt(String channelKey, long time) {
        List<Programme> list = programmesFor(channelKey);
        if (list.isEmpty()) {
            return null;
        }
        // For a programme from 10 to 20, time 15 returns it but time 20 does not, because the end
        // is exclusive; a time in a gap between programmes also returns null.
        int index = floorIndex(time, list);
        if (index >= 0) {
            Programme programme = list.get(index);
            if (time >= programme.start && time < programme.end) {
                return programme;
            }
        }
        return null;
    }

    /**
     * aliases is keyed by channel.key and holds the guide key to use in place of the channel's own
     * epgId.
     */
    public final String epgKey(ChannelInfo channel) {
        // A null channel maps to "", which programmesFor treats as having no programmes.
        if (channel == null) {
            return "";
        }
        String alias = aliases.get(channel.key);
        return alias == null ? channel.epgId : alias;
    }

    public final void load(String url, boolean allowSameHostDowngrade) throws IOException, ParserConfigurationException,
            SAXException {
        // A null or blank URL returns without doing anything.
        if (url != null && !url.trim().isEmpty()) {
            Request.Builder builder = new Request.Builder();
            builder.url(url.trim());
            builder.header("Accept", "application/xml, text/xml, application/gzip, */*");
            builder.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");
            builder.get();
            Request request = builder.build();
            OkHttpClient client = HttpClients.standardClient;
            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                String location = response.header("Location");
                // When a 3xx response with a Location header reaches this code, an HTTPS-to-HTTP
                // hop is followed only if allowSameHostDowngrade is set and both sides have the
                // same host. The target is resolved against the request URL, so relative Location
                // values work, and the recursive call passes true.
                if (code >= 300 && code < 400 && location != null) {
                    URI uri = URI.create(url.trim());
                    URI target = uri.resolve(location);
                    if ("https".equalsIgnoreCase(uri.getScheme()) && "http".equalsIgnoreCase(target.getScheme())) {
                        if (!allowSameHostDowngrade || uri.getHost() == null || !uri.getHost().equalsIgnoreCase(target.getHost())) {
                            throw new IOException("Blocked unsafe HTTPS-to-HTTP XMLTV redirect.");
                        }
                        load(target.toString(), true);
                        return;
                    }
                }
                ResponseBody body;
                // Any other redirect, including HTTP-to-HTTP or HTTPS-to-HTTPS, ends here and
                // fails as a non-2xx status.
                if (code < 200 || code >= 300 || (body = response.body()) == null) {
                    throw new IOException("XMLTV request returned HTTP " + code);
                }
                parse(body.byteStream());
            }
        }
    }

    public final void parse(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        // Everything is parsed into local maps first, so a parse error throws before the shared
        // maps are touched and the old guide stays in place.
        FilterInputStream input = openStream(stream);
        HashMap<String, List<Programme>> byChannel = new HashMap<>();
        HashMap<String, String> iconUrls = new HashMap<>();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // parser does not support switching these off
        }
        factory.newSAXParser().parse(new BufferedInputStream(input, 16384), new FullGuideXmlHandler(iconUrls, utc, byChannel));
        for (List<Programme> list : byChannel.values()) {
            Collections.sort(list, BY_START);
        }
        // A full parse replaces the programmes and icons and drops every alias set by
        // loadForChannels.
        programmes.clear();
        aliases.clear();
        programmes.putAll(byChannel);
        channelIcons.clear();
        channelIcons.putAll(iconUrls);
        loaded = true;
    }

    public final List<Programme> programmesFor(String channelKey) {
        // Keys are trimmed and lower-cased, so " ChanA " and "chana" match; the stored list itself
        // is returned, not a copy.
        String key = normalizeKey(channelKey);
        if (key.isEmpty()) {
            return Collections.emptyList();
        }
        List<Programme> list = programmes.get(key);
        return list == null ? Collections.emptyList() : list;
    }

    /** Programmes starting after the given time, at most {@code count} of them. */
    public final List<Programme> upcoming(String channelKey, long time, int count) {
        List<Programme> list = programmesFor(channelKey);
        if (!list.isEmpty() && count > 0) {
            // Starts at the floor entry, or at 0 when every programme starts later, then skips
            // entries that do not start after the given time. For starts of 10, 20, 30 and 40 with
            // time 25 and count 2, the result is 30 and 40.
            int index = Math.max(0, floorIndex(time, list));
            ArrayList<Programme> result = new ArrayList<>(count);
            for (; index < list.size() && result.size() < count; index++) {
                Programme programme = list.get(index);
                if (programme.start > time) {
                    result.add(programme);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }
}
