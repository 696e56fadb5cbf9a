/*
 * Downloads an M3U playlist over HTTP, parses it into ChannelInfo entries, and keeps a per-config
 * disk cache through IptvUtils. loadPlaylist chooses between cache and network. A cache under a
 * day old supplies conditional headers and answers 304s, and server errors and network failures
 * fall back to any cached copy unless force is set. Successful bodies stream through parseM3u,
 * which builds channels from #EXTINF and #EXTVLCOPT state carried to the next URL line. It also
 * records each playlist's guide URL in the shared guideUrlByPlaylist map. The other static helpers
 * decode attribute values, hash identity keys, rewrite URLs to HTTP and extract quoted attributes.
 */
package app.playback2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import app.cache.PlaylistCacheEntry;
import app.core.MapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PlaylistLoader {
    /**
     * Matches name="value" pairs where the name uses letters, digits, underscore or hyphen, spaces
     * may surround '=', and the value cannot contain a quote. Example: tvg-id = "bbc1" yields
     * groups tvg-id and bbc1.
     */
    public static final Pattern attributePattern =
            Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*\"([^\"]*)\"");
    // EPG URL announced in each playlist's #EXTM3U header, keyed by playlist URL.
    public static final java.util.concurrent.ConcurrentHashMap<String, String> guideUrlByPlaylist =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns a new list on every path rather than the cache entry's own list. force skips every
     * cache read, so failures propagate instead of falling back. Internal retries pass allowEtag
     * false.
     */
    public static List<ChannelInfo> loadPlaylist(
            Context context,
            String url,
            boolean allowUnsafeRedirect,
            String configId,
            boolean allowEtag,
            boolean force,
            LoadProgress progress
    ) throws Exception {
        // The cached playlist is only reused while its header says it is less than a day old.
        PlaylistCacheEntry priorCached = null;
        if (!force) {
            File cacheFile = IptvUtils.cacheFileFor(context, configId);
            boolean fresh = false;
            if (cacheFile.isFile()) {
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(cacheFile)))) {
                    // A file whose leading int is not the expected marker stays stale. The two
                    // strings before the timestamp are skipped, so this read order depends on the
                    // layout IptvUtils writes.
                    if (in.readInt() == 1313882931) {
                        IptvUtils.readCacheString(in);
                        IptvUtils.readCacheString(in);
                        long savedAt = in.readLong();
                        long now = System.currentTimeMillis();
                        // Example: a copy saved 23 hours ago is fresh and one saved 25 hours ago
                        // is not. A zero timestamp, or one in the future after the clock moved
                        // back, also counts as stale.
                        fresh = savedAt > 0L && now >= savedAt && now - savedAt < DateUtils.DAY_IN_MILLIS;
                    }
                } catch (Exception ignored) {
                    // An unreadable cache header counts as stale.
                    fresh = false;
                }
            }
            if (fresh) {
                // Only a fresh header leads to a full read. The entry may still be null or
                // invalid, and later checks handle both.
                priorCached = IptvUtils.readCache(context, configId);
            }
        }

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        builder.header("Accept", "audio/x-mpegurl, application/vnd.apple.mpegurl, */*");
        builder.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");

        // Conditional headers let the server answer 304 while the cached copy is current.
        if (allowEtag && priorCached != null && priorCached.isValid()) {
            // Empty validators are skipped so no blank conditional header is sent.
            if (!priorCached.etag.isEmpty()) {
                builder.header("If-None-Match", priorCached.etag);
            }
            if (!priorCached.lastModified.isEmpty()) {
                builder.header("If-Modified-Since", priorCached.lastModified);
            }
        }
        builder.get();
        okhttp3.Request request = builder.build();

        // try-with-resources closes the response on every path, including the recursive returns.
        try (okhttp3.Response response = HttpClients.quickClient.newCall(request).execute()) {
            int code = response.code();
            // 304 Not Modified: serve the cached channels, or retry once without conditional headers.
            if (code == 304) {
                if (priorCached != null && priorCached.isValid()) {
                    return new ArrayList<>(priorCached.channels);
                }
                // Without a usable cache the 304 cannot be served. The retry disables conditional
                // headers, and a second 304 then reaches the exception below.
                if (allowEtag) {
                    return loadPlaylist(context, url, allowUnsafeRedirect, configId,
                            /* allowEtag= */ false, force, progress);
                }
                throw new Exception("The playlist server returned an unusable cache response.");
            }

            String location = response.header("Location");
            // An HTTPS-to-HTTP redirect is followed only once and only when it stays on the same host.
            if (code >= 300 && code < 400 && location != null) {
                // A relative Location is resolved against the requested URL.
                URI base = URI.create(url);
                URI target = base.resolve(location);
                // Any other redirect is not followed here. It reaches the status check below and
                // throws as a non-2xx code.
                if ("https".equalsIgnoreCase(base.getScheme())
                        && "http".equalsIgnoreCase(target.getScheme())) {
                    // A downgrade is followed only with allowUnsafeRedirect, and only once: a
                    // second HTTPS-to-HTTP hop throws. A missing base host also throws.
                    if (!allowUnsafeRedirect
                            || base.getHost() == null
                            || !base.getHost().equalsIgnoreCase(target.getHost())) {
                        throw new Exception("The playlist server attempted an unsafe HTTPS-to-HTTP redirect.");
                    }
                    Log.w("NovaPlaylist", "Following explicitly allowed same-host HTTPS-to-HTTP redirect.");
                    // The retry keeps allowUnsafeRedirect true, so parseM3u also downgrades
                    // same-host entries. It turns off conditional headers.
                    return loadPlaylist(
                            context,
                            target.toString(),
                            true,
                            configId,
                            false,
                            force,
                            progress
                    );
                }
            }

            // Server error: fall back to the cached playlist when there is one.
            if (code >= 500) {
                // When the fresh-only read skipped the cache, it is read here whatever its age.
                // With force there is no fallback, and a 5xx throws below.
                PlaylistCacheEntry backup = force
                        ? null
                        : priorCached != null
                                ? priorCached
                                : IptvUtils.readCache(context, configId);
                if (backup != null) {
                    return new ArrayList<>(backup.channels);
                }
            }

            // Example: a 404, or a 503 with no cache, throws "Playlist request returned HTTP 404."
            // with its own code.
            if (code < 200 || code >= 300) {
                throw new Exception("Playlist request returned HTTP " + code + ".");
            }

            okhttp3.ResponseBody body = response.body();
            if (body == null) {
                throw new Exception("The playlist response was empty.");
            }

            InputStream content = body.byteStream();
            // OkHttp reports -1 when the length is unknown, and that value is passed on unchanged.
            long contentLength = body.contentLength();
            if (progress != null) {
                content = new ProgressInputStream(content, progress, 4, contentLength);
            }
            ArrayList<ChannelInfo> parsed = parseM3u(url, content, allowUnsafeRedirect);

            if (progress != null) {
                // After parsing, the channel count is reported as the total.
                progress.setTotal(4, parsed.size());
            }

            // Store the channels together with the validators for the next conditional request.
            IptvUtils.writeCache(context, configId, parsed,
                    response.header("ETag"),
                    response.header("Last-Modified"));
            return parsed;
        } catch (IOException exception) {
            // Network failure: fall back to the cached playlist for this config, whatever its age.
            PlaylistCacheEntry stale = null;
            // Only IOException reaches this block, so parse errors such as a missing #EXTM3U
            // header still propagate. With force the original exception is rethrown.
            if (!force) {
                stale = priorCached != null
                        ? priorCached
                        : IptvUtils.readCache(context, configId);
            }
            if (stale == null) {
                throw exception;
            }
            return new ArrayList<>(stale.channels);
        }
    }

    /**
     * Stream-parse M3U. Reads the response body line by line, requires a leading
     * {@code #EXTM3U} header (whose {@code url-tvg} / {@code x-tvg-url} attribute is
     * remembered), and reads {@code #EXTINF} attributes and {@code #EXTVLCOPT}
     * user agent / referrer options for the entry that follows.
     *
     * <p>When {@code allowUnsafeRedirect} is true, HTTPS entries on the playlist's
     * own host are rewritten to plain HTTP.
     */
    public static ArrayList<ChannelInfo> parseM3u(String sourceUrl, InputStream stream, boolean allowUnsafeRedirect) throws Exception {
        // uniqueCounts tracks how often each identity hash has appeared. decodeCache is handed to
        // decodeValue for repeated attribute values.
        ArrayList<ChannelInfo> channels = new ArrayList<>();
        HashMap<String, Integer> uniqueCounts = new HashMap<>();
        HashMap<String, String> decodeCache = new HashMap<>();

        boolean sawHeader = false;
        boolean sawXmltvUrl = false;
        // These six values are pending state for the next URL line. #EXTINF sets name, group, logo
        // and tvg-id, #EXTVLCOPT sets user agent and referrer, and all six reset after each entry.
        String currentGroup = "";
        String currentName = "";
        String currentLogo = "";
        String currentTvgId = "";
        String currentUserAgent = "";
        String currentReferrer = "";

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new LimitedInputStream(stream), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Strip a byte order mark before the first entry.
                if (channels.isEmpty() && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                line = line.trim();

                // Blank lines before the header are skipped. The first non-blank line must be the
                // header, or parsing fails.
                if (!sawHeader) {
                    if (line.isEmpty()) continue;
                    // The header may be "#EXTM3U" alone or followed by attributes.
                    String upperLine = line.toUpperCase(java.util.Locale.ROOT);
                    if (!upperLine.equals("#EXTM3U")
                            && !upperLine.startsWith("#EXTM3U ")
                            && !upperLine.startsWith("#EXTM3U\t")) {
                        throw new Exception("The response is not a valid M3U playlist.");
                    }
                    String xmltv = getAttribute(line, "url-tvg");
                    if (xmltv.isEmpty()) xmltv = getAttribute(line, "x-tvg-url");
                    xmltv = xmltv.split(",")[0].trim();
                    // Remember the EPG URL only when it is an absolute http(s) URL.
                    sawXmltvUrl = xmltv.startsWith("http://") || xmltv.startsWith("https://");
                    if (sawXmltvUrl) {
                        guideUrlByPlaylist.put(sourceUrl, xmltv);
                    } else {
                        // Removing the entry stops a reloaded playlist from keeping a guide URL it
                        // no longer announces.
                        guideUrlByPlaylist.remove(sourceUrl);
                    }
                    sawHeader = true;
                    continue;
                }

                if (line.startsWith("#EXTINF:")) {
                    // The first comma outside double quotes is taken, so commas inside attribute
                    // values do not split the title. Example: #EXTINF:-1 group-title="News,
                    // UK",BBC One gives name BBC One and group News, UK.
                    int commaIndex = -1;
                    boolean insideQuotes = false;
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == '"') insideQuotes = !insideQuotes;
                        else if (c == ',' && !insideQuotes) { commaIndex = i; break; }
                    }
                    // A missing comma, or a comma at the end of the line, leaves the title empty.
                    currentName = commaIndex >= 0 && commaIndex + 1 < line.length()
                            ? line.substring(commaIndex + 1).trim()
                            : "";
                    String attributes = line.substring(0, commaIndex < 0 ? line.length() : commaIndex);
                    currentGroup = decodeValue(getAttribute(attributes, "group-title"), decodeCache);
                    currentLogo = decodeValue(getAttribute(attributes, "tvg-logo"), decodeCache);
                    currentTvgId = decodeValue(getAttribute(attributes, "tvg-id"), decodeCache);
                    // The title after the comma wins; tvg-name is only the fallback.
                    if (currentName.isEmpty()) {
                        // tvg-name is not passed through decodeValue, unlike the other attributes.
                        currentName = getAttribute(attributes, "tvg-name").trim();
                    }
                    continue;
                }

                // Prefix checks are case-sensitive, so a lowercase #extinf or #extvlcopt line is
                // skipped below as a comment.
                if (line.startsWith("#EXTVLCOPT:")) {
                    String option = line.substring("#EXTVLCOPT:".length()).trim();
                    int separator = option.indexOf('=');
                    // A separator above zero rejects options with no key, such as "=x". Keys other
                    // than the two below are ignored.
                    if (separator > 0) {
                        String key = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                        String value = option.substring(separator + 1).trim();
                        if ("http-user-agent".equals(key)) {
                            currentUserAgent = decodeValue(value, decodeCache);
                        } else if ("http-referrer".equals(key)) {
                            currentReferrer = decodeValue(value, decodeCache);
                        }
                    }
                    continue;
                }

                // Any other line starting with # is a comment or an unhandled directive.
                if (line.isEmpty() || line.startsWith("#")) continue;

                // Unnamed entries get a numbered default name.
                if (currentName.isEmpty()) {
                    // The number counts accepted entries. Example: the third entry without a name
                    // becomes "Channel 3".
                    currentName = "Channel " + (channels.size() + 1);
                }
                String entryUrl = line.trim();
                if (entryUrl.isEmpty()) continue;

                // Entries without a valid URI scheme are resolved against the playlist URL.
                if (entryUrl.indexOf(':') <= 0
                        || !entryUrl.substring(0, entryUrl.indexOf(':')).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
                    try {
                        entryUrl = URI.create(sourceUrl).resolve(entryUrl).toString();
                    } catch (Exception ignored) {
                        // Malformed base URL -- store entry as-is.
                    }
                }
                // After a followed HTTPS-to-HTTP redirect, HTTPS entries on the same host
                // are rewritten to HTTP as well.
                if (allowUnsafeRedirect) {
                    try {
                        URI base = URI.create(sourceUrl);
                        URI entry = URI.create(entryUrl);
                        // Entries on other hosts keep HTTPS.
                        if ("https".equalsIgnoreCase(entry.getScheme())
                                && base.getHost() != null
                                && base.getHost().equalsIgnoreCase(entry.getHost())) {
                            entryUrl = normalizeHttpUrl(entryUrl);
                        }
                    } catch (IllegalArgumentException ignored) {
                        // Malformed entry URL -- store as-is.
                    }
                }

                // Stable id: hash of playlist host and path, tvg-id, name, group and, without
                // a tvg-id, the entry path. Repeats get a numeric suffix.
                String dedupKey;
                {
                    // Query and fragment are cut, so they never enter the key when the entry path
                    // is used.
                    int query = entryUrl.indexOf('?');
                    String entryPath = query >= 0 ? entryUrl.substring(0, query) : entryUrl;
                    int fragment = entryPath.indexOf('#');
                    if (fragment >= 0) entryPath = entryPath.substring(0, fragment);
                    StringBuilder key = new StringBuilder();
                    String configurationSource;
                    try {
                        URI source = URI.create(sourceUrl);
                        // The key uses the lowercased host plus the raw path, leaving the
                        // playlist's query out. If the URL cannot be parsed, the whole string is
                        // used instead.
                        configurationSource = (source.getHost() == null
                                ? ""
                                : source.getHost().toLowerCase(Locale.ROOT))
                                + (source.getRawPath() == null ? "" : source.getRawPath());
                    } catch (IllegalArgumentException ignored) {
                        configurationSource = sourceUrl;
                    }
                    key.append(configurationSource).append('\n');
                    key.append(currentTvgId).append('\n');
                    key.append(currentName).append('\n');
                    key.append(currentGroup);
                    if (currentTvgId.isEmpty()) key.append('\n').append(entryPath);
                    String identity = "m3u:" + hashKey(key.toString());
                    // The count stored for this hash is incremented and saved. The first
                    // occurrence keeps the plain id, and later ones get a suffix such as "-2" or
                    // "-3".
                    int seen = MapUtils.countOf(identity, uniqueCounts) + 1;
                    uniqueCounts.put(identity, seen);
                    if (seen != 1) identity += "-" + seen;
                    dedupKey = identity;
                }

                // The two nulls are fields this parser does not fill.
                channels.add(new ChannelInfo(
                        currentName, entryUrl, dedupKey, currentLogo,
                        currentGroup, null, null,
                        currentTvgId, currentUserAgent, currentReferrer));

                // Clearing the pending state keeps one entry's attributes from leaking into the
                // next URL line.
                currentName = "";
                currentLogo = "";
                currentGroup = "";
                currentTvgId = "";
                currentUserAgent = "";
                currentReferrer = "";
            }
        }

        // An empty or blank-only body never sets the header flag and fails here.
        if (!sawHeader) {
            throw new Exception("The response is not a valid M3U playlist.");
        }
        // A valid header followed only by directives or comments fails here.
        if (channels.isEmpty()) {
            throw new Exception("No playable entries were found in that M3U playlist.");
        }
        return channels;
    }

    public static String decodeValue(String value, HashMap<String, String> cache) {
        // Null and empty input both return "".
        if (value == null || value.isEmpty()) return value == null ? "" : value;
        // MapUtils.lookup receives the value as key and as fallback. A null result returns the
        // original string.
        String decoded = MapUtils.lookup(value, value, cache);
        return decoded != null ? decoded : value;
    }

    /**
     * Returns the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters. If SHA-256
     * cannot be obtained, it returns the shorter hex form of String.hashCode.
     */
    public static String hashKey(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(24);
            for (int index = 0; index < 12; index++) {
                output.append(String.format(Locale.ROOT, "%02x", hash[index] & 0xFF));
            }
            return output.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Rewrites a URL to plain HTTP, dropping an explicit :443 port.
     */
    public static String normalizeHttpUrl(String url) {
        try {
            URI uri = URI.create(url);
            String authority = uri.getRawAuthority();
            // URIs without an authority, such as mailto: links, are returned unchanged.
            if (authority == null) return url;
            // Both tests must hold, so ":443" is cut only when it is the parsed port.
            if (uri.getPort() == 443 && authority.endsWith(":443")) authority = authority.substring(
                    0, authority.length() - 4);
            return "http://" + authority
                    + (uri.getRawPath() == null ? "" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        } catch (IllegalArgumentException ignored) {
            // Unparseable input is returned unchanged.
            return url;
        }
    }

    /** Value of a name="value" attribute, matching the name case-insensitively, or "". */
    public static String getAttribute(String line, String name) {
        // Pairs are scanned left to right, and the first with a case-insensitively matching name
        // wins.
        Matcher matcher = attributePattern.matcher(line);
        while (matcher.find()) {
            if (name.equalsIgnoreCase(matcher.group(1))) return matcher.group(2);
        }
        return "";
    }

}
