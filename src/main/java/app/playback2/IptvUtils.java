/*
 * Static helpers for an IPTV client: they query a provider's player_api.php endpoint through
 * OkHttp, stream the JSON replies through size-limited readers, and turn them into ChannelInfo
 * objects, category maps or series rows. Every API call goes through buildApiRequest, which uses
 * normalizeBaseUrl, and non-2xx replies become readable messages through buildHttpError. Playlists
 * are cached on disk by writeCache and read back by readCache: each file holds a header with a
 * per-file AES-GCM key, wrapped by encryptValue under a key in the Android keystore, followed by
 * the encrypted JSON. getOrCreateKey fills the shared cachedKey on first use. The rest builds
 * styled views, preferences and small parsers used by the screens.
 */
package app.playback2;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cache.PlaylistCacheEntry;
import app.core.TaggedHelper;
import app.dispatch.LimitExceededException;
import app.dispatch.SortComparator;

import tv.nova.player.MainActivity;

/**
 * Declared abstract and holding only static members, so it works as a namespace and cannot be
 * instantiated directly.
 */
public abstract class IptvUtils {

    /**
     * Filled lazily by getOrCreateKey. It is volatile so that the unlocked first read in that
     * method sees a key published by another thread inside the synchronized block.
     */
    public static volatile SecretKey cachedKey;
    public static volatile boolean sportsRefreshRunning;
    public static final SortComparator categoryNameOrder = new SortComparator(15);
    public static final String[] SPORT_GROUPS = {"Soccer", "Motorsport", "Fighting", "Rugby"};

    /**
     * Reads the channel array written by writeCache. JSON nulls keep the field's default: "" for
     * most fields, null for hlsUrl and tsUrl. Entries with an empty url or key are dropped.
     */
    public static void readChannels(JsonReader reader, ArrayList<ChannelInfo> outList) throws IOException {
        // The reader must already sit on the channels array value. readCache calls this right
        // after reading the "channels" name, and the whole array is consumed before returning.
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            String hlsUrl = null; String tsUrl = null;
            String name = ""; String url = ""; String key = ""; String logo = ""; String group = "";
            String epgId = ""; String userAgent = ""; String referer = "";
            while (reader.hasNext()) {
                String field = reader.nextName();
                // A JSON null still has to be consumed with nextNull so the reader moves past it;
                // otherwise the next nextName call would meet a value token and throw.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    switch (field) {
                        case "c": group = reader.nextString(); break;
                        case "h": hlsUrl = reader.nextString(); break;
                        case "k": key = reader.nextString(); break;
                        case "n": name = reader.nextString(); break;
                        case "p": logo = reader.nextString(); break;
                        case "t": tsUrl = reader.nextString(); break;
                        case "u": url = reader.nextString(); break;
                        case "id": epgId = reader.nextString(); break;
                        case "ua": userAgent = reader.nextString(); break;
                        case "ref": referer = reader.nextString(); break;
                        // Keys not listed here are skipped, so extra fields in a cache file do not
                        // stop the parse.
                        default: reader.skipValue();
                    }
                }
            }
            reader.endObject();
            if (!url.isEmpty() && !key.isEmpty()) {
                outList.add(new ChannelInfo(name, url, key, logo, group, hlsUrl, tsUrl, epgId, userAgent, referer));
            }
        }
        reader.endArray();
    }

    /**
     * Appends one compact entry per event to result and returns nothing. The cap checks result's
     * own length, so one array shared by several calls (one per sport) never grows past 2000
     * entries in total.
     */
    public static void fetchEvents(String date, String sport, JSONArray result) throws Exception {
        // The endpoint can be replaced through a system property; without it the built-in default
        // address is used.
        okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.get(System.getProperty("nova.sports.api", "https://www.thesportsdb.com/api/v1/json/123/eventsday.php")).newBuilder();
        // The date and the sport go out as the d and s query parameters, encoded by
        // HttpUrl.Builder.
        urlBuilder.addQueryParameter("d", date);
        urlBuilder.addQueryParameter("s", sport);
        okhttp3.HttpUrl url = urlBuilder.build();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        builder.header("Accept", "application/json");
        builder.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");
        builder.get();
        okhttp3.Request req = builder.build();
        okhttp3.OkHttpClient httpClient = HttpClients.standardClient;
        try (okhttp3.Response resp = httpClient.newCall(req).execute()) {
            okhttp3.ResponseBody body;
            // The assignment inside the condition only runs when the status is successful, so body
            // is non-null past this line. A failure or a missing body becomes an "HTTP <code>"
            // exception.
            if (!resp.isSuccessful() || (body = resp.body()) == null) throw new Exception("HTTP " + resp.code());
            // contentLength is -1 when the server sends no length, so only a declared size above 4
            // MiB is rejected here. Undeclared sizes are bounded by the peek below.
            if (body.contentLength() > 4 * 1024 * 1024) throw new Exception("Response too large");
            // peekBody copies at most 4,194,304 bytes, so a longer body is cut at that size before
            // it reaches the JSON parser.
            String text = resp.peekBody(4 * 1024 * 1024).string();
            JSONObject json = new JSONObject(text);
            JSONArray events = json.optJSONArray("events");
            // optJSONArray returns null both when "events" is absent and when it is JSON null, and
            // in that case result is left untouched.
            if (events == null) return;
            for (int i = 0; i < events.length() && result.length() < 2000; i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                JSONObject entry = new JSONObject();
                // The keys h, a, e and l are the ones parseSportsEvents reads back. cleanString
                // turns a literal "null" string into "" and trims the rest.
                entry.put("h", cleanString(event.optString("strHomeTeam", "")));
                entry.put("a", cleanString(event.optString("strAwayTeam", "")));
                entry.put("e", cleanString(event.optString("strEvent", "")));
                entry.put("l", cleanString(event.optString("strLeague", "")));
                result.put(entry);
            }
        }
    }

    public static String readCacheString(DataInputStream input) throws IOException {
        // Each header string is a four-byte length followed by that many UTF-8 bytes, as
        // writeCache writes it.
        int len = input.readInt();
        // The 1 to 4096 bound rejects a corrupt length before any array is allocated. readCache
        // catches the IllegalArgumentException and deletes the file, and readFully throws
        // EOFException if the file ends early.
        if (len < 1 || len > 4096) throw new IllegalArgumentException("Invalid playlist cache header");
        byte[] bytes = new byte[len];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Turns one streamed JSON value into an org.json tree by recursion, with depth counting
     * nesting from the root at 0. A value at depth 33 throws, so at most 33 levels are accepted.
     */
    public static Object readJsonValue(JsonReader reader, int depth) throws IOException, JSONException {
        if (depth > 32) throw new IOException("Provider JSON is nested too deeply.");
        JsonToken token = reader.peek();
        // Objects and arrays recurse one level deeper for every member. When keys repeat inside an
        // object, JSONObject.put keeps the last value.
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject result = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) result.put(reader.nextName(), readJsonValue(reader, depth + 1));
            reader.endObject();
            return result;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            JSONArray result = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) result.put(readJsonValue(reader, depth + 1));
            reader.endArray();
            return result;
        }
        if (token == JsonToken.STRING) return reader.nextString();
        if (token == JsonToken.NUMBER) {
            // Numbers are read as their literal text. Those that fit a long become Long, anything
            // else becomes Double: "12" gives 12L, "1.5" gives 1.5 and "1e3" gives 1000.0. Text
            // that fits neither would throw NumberFormatException out of Double.parseDouble.
            String raw = reader.nextString();
            try { return Long.parseLong(raw); } catch (NumberFormatException ignored) { return Double.parseDouble(raw); }
        }
        if (token == JsonToken.BOOLEAN) return reader.nextBoolean();
        // JSONObject.NULL is returned rather than null because JSONObject.put with a null value
        // removes the key instead of storing it.
        if (token == JsonToken.NULL) { reader.nextNull(); return JSONObject.NULL; }
        throw new IOException("Unexpected JSON token");
    }

    /**
     * Maps category_id to the trimmed category_name, in the provider's order. Entries that are not
     * objects, or that have an empty id or a blank name, are dropped. A repeated id keeps its
     * first position but takes the later name. Any network or parse failure from loadCategoryArray
     * reaches the caller as an unchecked throw.
     */
    public static LinkedHashMap<String, String> loadLiveCategories(
            Context context, String host, String username, String password) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        JSONArray array = loadCategoryArray(context, host, username, password, "get_live_categories");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("category_id", "");
            String name = item.optString("category_name", "").trim();
            if (!id.isEmpty() && !name.isEmpty()) result.put(id, name);
        }
        return result;
    }

    /**
     * Consumes exactly one stream object, whatever fields it holds, so the caller's array loop
     * stays in step. readStringLike accepts numbers, so a stream_id of 123 becomes "123". The
     * result is null only when no stream_id is present.
     */
    public static ChannelInfo parseLiveStream(JsonReader reader, String baseUrl, String accountKey,
            String defaultGroup, LinkedHashMap<String, String> categories) throws IOException {
        String streamId = "", name = "", icon = "", categoryId = "", containerExtension = "ts", epgChannelId = "";
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "stream_id": streamId = readStringLike(reader); break;
                case "name": name = readStringLike(reader); break;
                case "stream_icon": icon = readStringLike(reader).trim(); break;
                case "category_id": categoryId = readStringLike(reader).trim(); break;
                case "container_extension": containerExtension = readStringLike(reader); break;
                case "epg_channel_id": epgChannelId = readStringLike(reader).trim(); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
        if (streamId.isEmpty()) return null;
        String safeIcon = icon.startsWith("http://") || icon.startsWith("https://") ? icon : "";
        String group;
        // With a category map, the group is that map's name for category_id, or "" when the id is
        // unknown; loadChannelGroups drops those channels later. Without a map, every channel
        // takes defaultGroup.
        if (categories != null) {
            String categoryName = categories.get(categoryId);
            group = categoryName == null ? "" : categoryName;
        } else {
            group = defaultGroup;
        }
        // "" or "null" fall back to "ts". Otherwise the value is trimmed and its leading dots
        // removed: ".mkv" becomes "mkv", and "..." becomes "", which then falls back to "ts".
        String extension = containerExtension.isEmpty() || containerExtension.equals("null")
                ? "ts" : containerExtension.trim();
        int firstNonDot = 0;
        while (firstNonDot < extension.length() && extension.charAt(firstNonDot) == '.') firstNonDot++;
        extension = extension.substring(firstNonDot);
        if (extension.isEmpty()) extension = "ts";
        if (name.isEmpty()) name = "Channel " + streamId;
        // The hls and ts variants are always built from the stream id, whatever container
        // extension the provider reports.
        String tsUrl = baseUrl + streamId + ".ts";
        String hlsUrl = baseUrl + streamId + ".m3u8";
        // With base ".../live/u/p/", stream 42 and extension "ts", the url is ".../live/u/p/42.ts"
        // and the key is "live:" + accountKey + ":42". The empty last two arguments mean no user
        // agent or referer.
        return new ChannelInfo(name, baseUrl + streamId + "." + extension, "live:" + accountKey + ":" + streamId,
                safeIcon, group, hlsUrl, tsUrl, epgChannelId, "", "");
    }

    /**
     * Loads the live streams of one category into a flat list, in provider order. Every channel
     * gets the given group because no category map is passed to parseLiveStream.
     */
    public static ArrayList<ChannelInfo> loadLiveChannels(
            String rawHost, String username, String password, String categoryId, String group) throws Exception {
        String base = normalizeBaseUrl(rawHost);
        // Username and password are percent-encoded as path segments, because streams are
        // addressed as /live/<user>/<password>/<id>.<ext>.
        String streamBase = base + "/live/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
        String cacheRef = TaggedHelper.buildCacheKey(rawHost, username);
        okhttp3.OkHttpClient client = HttpClients.standardClient;
        okhttp3.Request req = buildApiRequest(rawHost, username, password, "get_live_streams", categoryId);
        ArrayList<ChannelInfo> result = new ArrayList<>();
        try (okhttp3.Response response = client.newCall(req).execute()) {
            SizeLimitInputStream limited = null;
            int code = response.code();
            okhttp3.ResponseBody body = response.body();
            // At most 20 MiB is read from the body. SizeLimitInputStream stands between the socket
            // and the JSON reader, so oversized replies stop while streaming rather than after
            // buffering.
            if (body != null) limited = new SizeLimitInputStream(body.byteStream(), 20 * 1024 * 1024);
            // A missing body or a non-2xx code throws. Here the error text is the whole body read
            // with body.string(), not a bounded peek.
            if (limited == null || code < 200 || code >= 300)
                throw buildHttpError(code, body == null ? "" : body.string());
            try (JsonReader reader = new JsonReader(new InputStreamReader(limited, StandardCharsets.UTF_8))) {
                // The top level must be an array. An object reply, such as an account error, stops
                // here with this message instead of failing inside the parser.
                if (reader.peek() != JsonToken.BEGIN_ARRAY)
                    throw new Exception("The service did not return a channel list.");
                reader.beginArray();
                while (reader.hasNext()) {
                    ChannelInfo ch = parseLiveStream(reader, streamBase, cacheRef, group, null);
                    if (ch != null) result.add(ch);
                }
                reader.endArray();
            }
        }
        return result;
    }

    /**
     * Returns rows of {series_id, trimmed name, year text}, sorted with SortComparator(13). Rows
     * missing an id or a title are dropped.
     */
    public static ArrayList<String[]> loadSeries(
            String host, String username, String password, String categoryId) throws Exception {
        okhttp3.OkHttpClient client = HttpClients.standardClient;
        okhttp3.Request req = buildApiRequest(host, username, password, "get_series", categoryId);
        ArrayList<String[]> result = new ArrayList<>();
        try (okhttp3.Response response = client.newCall(req).execute()) {
            int code = response.code();
            okhttp3.ResponseBody body = response.body();
            if (code < 200 || code >= 300) {
                // Only the first 8192 bytes of a failing reply are peeked for buildHttpError's
                // message.
                String error = body != null ? response.peekBody(8192).string() : "";
                throw buildHttpError(code, error);
            }
            if (body == null) throw buildHttpError(code, "");
            SizeLimitInputStream limitedStream = new SizeLimitInputStream(body.byteStream(), 20 * 1024 * 1024);
            InputStreamReader reader = new InputStreamReader(limitedStream, StandardCharsets.UTF_8);
            try (JsonReader jsonReader = new JsonReader(reader)) {
                if (jsonReader.peek() != JsonToken.BEGIN_ARRAY)
                    throw new IOException("The provider did not return a series list.");
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    String id = "", title = "", year = "";
                    while (jsonReader.hasNext()) {
                        switch (jsonReader.nextName()) {
                            case "series_id": id = readStringLike(jsonReader); break;
                            case "name": title = readStringLike(jsonReader).trim(); break;
                            // The first of these three keys to appear supplies the year, and later
                            // ones are skipped. This differs from parseVodStream, where the last
                            // valid year wins.
                            case "year":
                            case "releaseDate":
                            case "release_date":
                                if (year.isEmpty()) year = readStringLike(jsonReader);
                                else jsonReader.skipValue();
                                break;
                            default: jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    // An unknown year is stored as "", so the list shows no year for it.
                    int parsedYear = TitleParser.parseYear(year);
                    // The year column is the parsed year as text when it is above zero, so
                    // "2019-05-01" style input only shows if TitleParser.parseYear extracts a
                    // positive year from it.
                    if (!id.isEmpty() && !title.isEmpty())
                        result.add(new String[]{id, title, parsedYear > 0 ? String.valueOf(parsedYear) : ""});
                }
                jsonReader.endArray();
            }
        }
        // Sorting runs after the response is closed, over the complete list.
        Collections.sort(result, new SortComparator(13));
        return result;
    }

    /**
     * Same filtering as loadLiveCategories, over the get_vod_categories action: entries need a
     * non-empty id and a non-blank name.
     */
    public static LinkedHashMap<String, String> loadVodCategories(
            Context context, String host, String username, String password) {
        LinkedHashMap<String, String> categories = new LinkedHashMap<>();
        JSONArray array = loadCategoryArray(context, host, username, password, "get_vod_categories");
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.optJSONObject(i);
            if (category == null) continue;
            String id = category.optString("category_id", "");
            String name = category.optString("category_name", "").trim();
            if (!id.isEmpty() && !name.isEmpty()) categories.put(id, name);
        }
        return categories;
    }

    /**
     * categories must be non-null, because it is read without a null check. The year ends up in
     * the channel's year field, with 0 meaning unknown.
     */
    public static ChannelInfo parseVodStream(JsonReader reader, String baseUrl, String accountKey,
            LinkedHashMap<String, String> categories) throws IOException {
        String streamId = "", name = "", icon = "", categoryId = "", categoryName = "";
        // Defaults: container "mp4" and year 0, which stands for an unknown year.
        String extension = "mp4"; int year = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "stream_id": streamId = readStringLike(reader); break;
                case "name": name = readStringLike(reader); break;
                case "stream_icon": icon = readStringLike(reader); break;
                case "category_id": categoryId = readStringLike(reader); break;
                case "category_name": categoryName = readStringLike(reader).trim(); break;
                case "container_extension": extension = readStringLike(reader); break;
                case "year":
                case "release_date":
                case "releasedate":
                    // Any of the three year keys is read. A positive parse overwrites the previous
                    // value, so when several are present the last valid one wins, and a later
                    // unparsable one keeps the earlier value.
                    int parsedYear = TitleParser.parseYear(readStringLike(reader));
                    if (parsedYear > 0) year = parsedYear;
                    break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
        if (streamId.isEmpty()) return null;
        // The title is only searched when none of the year fields gave a positive year.
        if (year == 0) {
            // Fall back to a year written in the title
            Matcher yearMatcher = TitleParser.bracketYearPattern.matcher(name);
            if (yearMatcher.find()) year = TitleParser.parseYear(yearMatcher.group(1));
        }
        // Same extension cleanup as parseLiveStream, but with "mp4" as the fallback: "" or "null"
        // give "mp4", and ".avi" becomes "avi".
        String extensionValue = extension.isEmpty() || extension.equals("null") ? "mp4" : extension.trim();
        int start = 0;
        while (start < extensionValue.length() && extensionValue.charAt(start) == '.') start++;
        extensionValue = extensionValue.substring(start);
        if (extensionValue.isEmpty()) extensionValue = "mp4";
        if (name.isEmpty()) name = "Movie " + streamId;
        // Group priority: the map's non-empty name for category_id, then the stream's own
        // category_name, then "Category <id>". With id "7", no map entry and no name, the group is
        // "Category 7". With no id at all it stays "".
        String group = categoryName;
        String resolved = categories.get(categoryId);
        if (resolved != null && !resolved.isEmpty()) group = resolved;
        if (group.isEmpty() && !categoryId.isEmpty()) group = "Category " + categoryId;
        // Same rule as for live logos: the trimmed icon is kept only when it is an http or https
        // address.
        String logo = (icon == null ? "" : icon.trim()).startsWith("http://") ||
                (icon == null ? "" : icon.trim()).startsWith("https://") ? (icon == null ? "" : icon.trim()) : "";
        // The five-argument constructor is used, so the movie carries no separate hls or ts url.
        // Its key has the form "movie:<accountKey>:<streamId>".
        ChannelInfo channel = new ChannelInfo(name, baseUrl + streamId + "." + extensionValue,
                "movie:" + accountKey + ":" + streamId, logo, group);
        channel.year = year;
        return channel;
    }

    /**
     * Loads one category of movies, or all when categoryId is null, and sorts them with
     * SortComparator(14). categories must be non-null for parseVodStream.
     */
    public static ArrayList<ChannelInfo> loadVodMovies(String rawHost, String username,
            String password, LinkedHashMap<String, String> categories, String categoryId) throws Exception {
        String base = normalizeBaseUrl(rawHost);
        // Movies are addressed under /movie/<user>/<password>/, with both credentials
        // percent-encoded.
        String streamBase = base + "/movie/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
        String cacheRef = TaggedHelper.buildCacheKey(rawHost, username);
        okhttp3.OkHttpClient client = HttpClients.standardClient;
        okhttp3.Request req = buildApiRequest(rawHost, username, password, "get_vod_streams", categoryId);
        ArrayList<ChannelInfo> result = new ArrayList<>();
        try (okhttp3.Response response = client.newCall(req).execute()) {
            SizeLimitInputStream limited = null;
            int code = response.code();
            okhttp3.ResponseBody body = response.body();
            if (body != null) limited = new SizeLimitInputStream(body.byteStream(), 20 * 1024 * 1024);
            if (limited == null || code < 200 || code >= 300)
                throw buildHttpError(code, body == null ? "" : response.peekBody(8192).string());
            try (JsonReader reader = new JsonReader(new InputStreamReader(limited, StandardCharsets.UTF_8))) {
                if (reader.peek() != JsonToken.BEGIN_ARRAY)
                    throw new Exception("The service did not return a movie list.");
                reader.beginArray();
                while (reader.hasNext()) {
                    ChannelInfo movie = parseVodStream(reader, streamBase, cacheRef, categories);
                    if (movie != null) result.add(movie);
                }
                reader.endArray();
            }
        }
        Collections.sort(result, new SortComparator(14));
        return result;
    }

    /**
     * Returns up to 1 MiB of the reply body as text. A null action omits the action parameter,
     * which fetchAccountInfo uses to reach the bare endpoint. A null param adds no extra query
     * parameter.
     */
    public static String fetchText(String rawHost, String username, String password,
            String action, String param) throws Exception {
        okhttp3.OkHttpClient client = HttpClients.standardClient;
        okhttp3.Request req = buildApiRequest(rawHost, username, password, action, param);
        String result = "";
        try (okhttp3.Response response = client.newCall(req).execute()) {
            // The body is peeked before the status check, so a failing reply's text can feed
            // buildHttpError.
            result = response.body() == null ? "" : response.peekBody(1024 * 1024).string();
            if (!response.isSuccessful()) throw buildHttpError(response.code(), result);
        }
        return result;
    }

    /**
     * Declared without throws, but any failure, checked ones included, escapes through sneakyThrow
     * unchanged. Callers therefore get IOException or plain Exception without a compile-time
     * warning.
     */
    public static JSONArray loadCategoryArray(Context context, String rawHost, String username,
            String password, String action) {
        try {
            okhttp3.OkHttpClient client = HttpClients.standardClient;
            SizeLimitInputStream limitedStream = null;
            JSONArray result;
            okhttp3.Request req = buildApiRequest(rawHost, username, password, action, null);
            try (okhttp3.Response response = client.newCall(req).execute()) {
                int code = response.code();
                okhttp3.ResponseBody body = response.body();
                // A declared length above 20 MiB is refused before reading. An undeclared length
                // is still bounded by the SizeLimitInputStream wrapped next.
                if (body != null && body.contentLength() > 20 * 1024 * 1024)
                    throw new IOException("The provider response is larger than 20 MB.");
                if (body != null) limitedStream = new SizeLimitInputStream(body.byteStream(), 20 * 1024 * 1024);
                if (code < 200 || code >= 300)
                    throw buildHttpError(code, body != null ? response.peekBody(8192).string() : "");
                if (limitedStream == null) throw buildHttpError(code, "");
                try (JsonReader reader = new JsonReader(new InputStreamReader(limitedStream, StandardCharsets.UTF_8))) {
                    // readJsonValue builds the full tree with its 32-level depth limit, because
                    // the reply's type is only known after parsing.
                    Object parsed = readJsonValue(reader, 0);
                    if (parsed instanceof JSONArray) result = (JSONArray) parsed;
                    else {
                        // For an object reply, checkAccount runs first and throws its more
                        // specific login or expiry message. Only when the account looks valid does
                        // the generic message below apply. The same text is used for live and VOD
                        // actions.
                        if (parsed instanceof JSONObject) checkAccount((JSONObject) parsed, context);
                        throw new Exception("The provider did not return a live category list. "
                                + "Check the server address and account, or contact your provider.");
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the whole account reply, and only when it parses as an object with a user_info key.
     * HTTP failures from fetchText surface first with their own message.
     */
    public static JSONObject fetchAccountInfo(String host, String username, String password) throws Exception {
        String response = fetchText(host, username, password, null, null);
        try {
            JSONObject json = new JSONObject(response);
            // Malformed JSON and a reply without user_info both fall through to the same generic
            // exception.
            if (json.has("user_info")) return json;
        } catch (JSONException ignored) {}
        throw new Exception("The provider returned an unexpected account response. "
                + "Check the server address and account details.");
    }

    /**
     * Always returns an exception and never throws one. Callers pass "" when there is no body,
     * which fails to parse and leaves the message empty.
     */
    public static Exception buildHttpError(int code, String body) {
        String message = "";
        try {
            // A provider "error" field takes priority over the status mapping. A 403 with
            // {"error":"Banned"} yields "Banned", while a 403 with an HTML body yields the
            // credentials message below.
            message = new JSONObject(body).optString("error", "").trim();
        } catch (JSONException ignored) {
        }
        if (!message.isEmpty()) return new Exception(message);
        if (code == 401 || code == 403) {
            return new Exception("The provider rejected the account request (HTTP " + code + "). "
                    + "Check the username and password.");
        }
        if (code == 404) {
            return new Exception("The API address was not found (HTTP 404). "
                    + "Check the server address and port.");
        }
        if (code == 502 || code == 504) {
            return new Exception("The provider's server or proxy is unavailable (HTTP " + code + "). Try again later.");
        }
        if (code == 503) {
            return new Exception("The provider is temporarily unavailable (HTTP 503). Try again later or contact your provider.");
        }
        return new Exception("The provider returned HTTP " + code + ". "
                + "Check the server address and account details.");
    }

    /**
     * radius and strokeWidth are in pixels. A strokeWidth of 0 or less draws no border, and
     * strokeColor is then ignored.
     */
    public static GradientDrawable roundedBackground(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        if (strokeWidth > 0) background.setStroke(strokeWidth, strokeColor);
        return background;
    }

    /**
     * Single-line text field with suggestions turned off and padding and borders in dp. The focus
     * look is handled by FocusBackgroundListener with mode 0. value is set last, after all
     * styling.
     */
    public static EditText createInputField(Context context, String hint, String value) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setTextColor(Palette.textPrimary);
        input.setHintTextColor(Palette.textSecondary);
        input.setHint(hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPaddingRelative(dpToPx(context, 12.0f), 0, dpToPx(context, 12.0f), 0);
        input.setBackground(roundedBackground(Palette.surfaceRaised,
                dpToPx(context, 10.0f), dpToPx(context, 1.0f), Color.rgb(35, 48, 64)));
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setSelectAllOnFocus(false);
        input.setOnFocusChangeListener(new FocusBackgroundListener(context, 0));
        input.setText(value);
        return input;
    }

    /**
     * Only option 1 is stored as 1; every other value, negative ones included, is stored as 0.
     */
    public static void savePlayerChoice(Context context, int option) {
        context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                .edit().putInt("video_player", option == 1 ? 1 : 0).apply();
    }

    /**
     * Normalizes on read as well, so an unexpected stored number still comes back as 0.
     */
    public static int getPlayerChoice(Context context) {
        return context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                .getInt("video_player", 0) == 1 ? 1 : 0;
    }

    /**
     * Returns null on success or a message for the user on rejection. An empty or null input is
     * accepted and stored as "", which clears the custom link.
     */
    public static String saveCustomUrl(Context context, String value) {
        String url = value == null ? "" : value.trim();
        // HttpUrl.parse returns null for anything that is not an absolute http or https address,
        // so other schemes are refused.
        if (!url.isEmpty() && okhttp3.HttpUrl.parse(url) == null) {
            return "Enter a full guide link starting with http:// or https://";
        }
        guidePrefs(context).edit().putString("custom_url", url).apply();
        return null;
    }

    /**
     * Restyles an existing view in place with the same colors as createButton's secondary style,
     * and attaches FocusBackgroundListener with mode 1.
     */
    public static void styleButton(Context context, TextView button) {
        button.setTextColor(Palette.textPrimary);
        button.setBackground(roundedBackground(Palette.surfaceRaised, dpToPx(context, 12.0f), dpToPx(context, 1.0f), Color.rgb(53, 70, 87)));
        button.setOnFocusChangeListener(new FocusBackgroundListener(context, 1));
    }

    public static TextView createTextView(Context context, String text, int textSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // The int size goes through TextView.setTextSize(float), so it is read as scaled pixels
        // (sp).
        view.setTextSize(textSize);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Keeps at most ten files matched by EncryptedJsonFilter in directory, deleting the oldest by
     * modification time. keepFile is never deleted, even when it is the oldest.
     */
    public static void pruneCache(File directory, File keepFile) {
        File[] files = directory.listFiles(new EncryptedJsonFilter());
        // listFiles returns null when the directory cannot be listed. Ten files or fewer need no
        // pruning.
        if (files == null || files.length <= 10) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(new LastModifiedFunction()));
        for (File file : files) {
            // The for-each walks the array as it was sorted at the start, while files is replaced
            // after each successful delete, so its length tracks how many remain. With 13 files
            // the three oldest deletable ones go. A failed delete leaves the count unchanged, so
            // the next oldest is tried.
            if (files.length <= 10) return;
            if (file.equals(keepFile)) continue;
            if (file.delete()) {
                files = Arrays.stream(files).filter(p -> !p.equals(file)).toArray(File[]::new);
            }
        }
    }

    /**
     * Throws unless user_info exists with auth equal to 1 and the account is neither flagged nor
     * past its expiry. A null root counts as a failed login.
     */
    public static void checkAccount(JSONObject root, Context context) throws Exception {
        JSONObject userInfo = root == null ? null : root.optJSONObject("user_info");
        if (userInfo == null || userInfo.optInt("auth", 0) != 1) {
            throw new Exception("The service did not accept this login. Check the URL and account details.");
        }
        String status = userInfo.optString("status", "");
        // A missing, "null" or non-numeric exp_date parses to 0, which means no expiry.
        long expDate = parseExpiry(userInfo.optString("exp_date", ""));
        // Status matching ignores case, so "Expired" and "EXPIRED" both count. An expiry equal to
        // the current millisecond already counts as expired.
        boolean expired = "expired".equalsIgnoreCase(status) || "banned".equalsIgnoreCase(status)
                || "disabled".equalsIgnoreCase(status)
                || (expDate > 0 && toMillis(expDate) <= System.currentTimeMillis());
        if (expired) {
            String expiredOn = "";
            if (expDate > 0) {
                // The date is formatted with the device's medium date format for the given
                // context.
                String date = DateFormat.getMediumDateFormat(context).format(new Date(toMillis(expDate)));
                expiredOn = " It expired on " + date + ".";
            }
            throw new Exception("Your IPTV account is expired or disabled." + expiredOn + " Contact your provider.");
        }
    }

    /**
     * Writes the playlist for configId through a temporary file. On any failure, an
     * OutOfMemoryError included, it logs the problem, removes both files and returns, so callers
     * carry on without a cache.
     */
    public static void writeCache(Context context, String configId, ArrayList<ChannelInfo> channels,
            String etag, String lastModified) {
        File cacheFile = cacheFileFor(context, configId);
        File directory = cacheFile.getParentFile();
        File temporaryFile = new File(directory, cacheFile.getName() + ".tmp");
        Runtime runtime = Runtime.getRuntime();
        long beforeHeap = runtime.totalMemory() - runtime.freeMemory();
        long peakHeap = beforeHeap;
        try {
            // When the directory is missing and cannot be created, nothing is written and nothing
            // is logged.
            if (!directory.exists() && !directory.mkdirs()) return;
            // Each write uses a new random 256-bit AES key, so no two cache files share a data
            // key.
            byte[] rawKey = new byte[32];
            new SecureRandom().nextBytes(rawKey);
            long savedAt = System.currentTimeMillis();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without parameters lets the provider pick a random GCM IV, which is
            // read back with getIV for the header.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
            // The raw key is Base64-encoded and then wrapped by encryptValue under the keystore
            // key. A null return means keystore encryption failed, and the write is abandoned.
            String wrappedKey = encryptValue(Base64.encodeToString(rawKey, Base64.NO_WRAP));
            if (wrappedKey == null) return;

            try (FileOutputStream output = new FileOutputStream(temporaryFile);
                 DataOutputStream data = new DataOutputStream(new BufferedOutputStream(output))) {
                // Header order: format marker, length-prefixed wrapped key, length-prefixed Base64
                // IV, then savedAt as a long. readCache reads these fields in exactly this order,
                // and each string must stay within readCacheString's 4096-byte limit.
                data.writeInt(0x4E504333);
                byte[] wrappedKeyBytes = wrappedKey.getBytes(StandardCharsets.UTF_8);
                data.writeInt(wrappedKeyBytes.length);
                data.write(wrappedKeyBytes);
                byte[] ivBytes = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                        .getBytes(StandardCharsets.UTF_8);
                data.writeInt(ivBytes.length);
                data.write(ivBytes);
                data.writeLong(savedAt);
                data.flush();
                // Closing the JsonWriter closes the CipherOutputStream, which calls doFinal and
                // appends the GCM tag. Without that close the file would lack its tag and
                // readCache would fail authentication.
                try (CipherOutputStream encryptedOutput = new CipherOutputStream(data, cipher);
                     JsonWriter writer = new JsonWriter(new OutputStreamWriter(encryptedOutput, StandardCharsets.UTF_8))) {
                    writer.beginObject();
                    writer.name("etag").value(etag == null ? "" : etag);
                    writer.name("modified").value(lastModified == null ? "" : lastModified);
                    // savedAt is also stored inside the encrypted body, and readCache lets the
                    // body value replace the header value.
                    writer.name("savedAt").value(savedAt);
                    writer.name("channels").beginArray();
                    int written = 0;
                    for (ChannelInfo channel : channels) {
                        // Field names are the short keys readChannels expects. A null hlsUrl or
                        // tsUrl is written as JSON null and restored as null on read.
                        writer.beginObject()
                                .name("n").value(channel.name)
                                .name("u").value(channel.url)
                                .name("k").value(channel.key)
                                .name("p").value(channel.logo)
                                .name("c").value(channel.group)
                                .name("h").value(channel.hlsUrl)
                                .name("t").value(channel.tsUrl)
                                .name("id").value(channel.epgId)
                                .name("ua").value(channel.userAgent)
                                .name("ref").value(channel.referer)
                                .endObject();
                        written++;
                        // The heap is sampled once every 256 channels (when the low eight bits of
                        // the count are zero), only to report a peak in the log line.
                        if ((written & 0xff) == 0) {
                            long observed = runtime.totalMemory() - runtime.freeMemory();
                            if (observed > peakHeap) peakHeap = observed;
                        }
                    }
                    writer.endArray().endObject();
                }
            }
            // The data is written to ".tmp" and then renamed, so the final name never points at a
            // half-written file. If the rename fails, the temporary file is removed and any
            // earlier cache file stays as it was.
            if (!temporaryFile.renameTo(cacheFile)) {
                temporaryFile.delete();
            }
            pruneCache(directory, cacheFile);
            Log.i("NovaPlaylistCache", "write channels=" + channels.size()
                    + " heapBeforeBytes=" + beforeHeap + " peakObservedHeapBytes=" + peakHeap);
        } catch (Exception | OutOfMemoryError e) {
            Log.w("NovaPlaylistCache", "Playlist cache write failed; continuing without cache.", e);
            temporaryFile.delete();
            cacheFile.delete();
        }
    }

    /**
     * Builds a GET to <base>/player_api.php with the credentials as query parameters,
     * percent-encoded by HttpUrl.Builder. action is added only when non-null.
     */
    public static okhttp3.Request buildApiRequest(String host, String username, String password,
            String action, String value) throws Exception {
        okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(normalizeBaseUrl(host) + "/player_api.php");
        if (parsedUrl == null) {
            throw new Exception("The server address is invalid.");
        }
        okhttp3.HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();
        urlBuilder.addQueryParameter("username", username);
        urlBuilder.addQueryParameter("password", password);
        if (action != null) {
            urlBuilder.addQueryParameter("action", action);
        }
        // value picks the extra parameter: "series_id:12" gives series_id=12, "vod_id:5" gives
        // vod_id=5, and any other non-null text is sent as category_id. Prefixes are matched
        // case-sensitively.
        if (value != null && value.startsWith("series_id:")) {
            urlBuilder.addQueryParameter("series_id", value.substring(10));
        } else if (value != null && value.startsWith("vod_id:")) {
            urlBuilder.addQueryParameter("vod_id", value.substring(7));
        } else if (value != null) {
            urlBuilder.addQueryParameter("category_id", value);
        }

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");
        requestBuilder.get();
        return requestBuilder.build();
    }

    /**
     * Primary buttons use the accent fill with background-colored text; others use the raised
     * surface with primary text. Both share the same border and FocusStyler.
     */
    public static TextView createButton(Context context, String text, boolean primary) {
        TextView button = createTextView(context, text, 14,
                primary ? Palette.background : Palette.textPrimary, true);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(roundedBackground(primary ? Palette.accent : Palette.surfaceRaised,
                dpToPx(context, 12.0f), dpToPx(context, 1.0f), Color.rgb(53, 70, 87)));
        button.setOnFocusChangeListener(new FocusStyler(primary, context));
        return button;
    }

    /**
     * Walks the view tree depth-first and clears any Glide request on every ImageView. This
     * cancels pending loads and lets Glide release the bitmaps shown in them.
     */
    public static void recycleImages(View view) {
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (image != null) {
                com.bumptech.glide.RequestManager imageManager = com.bumptech.glide.Glide.with(image);
                imageManager.clear(image);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleImages(group.getChildAt(i));
            }
        }
    }

    /**
     * A literal "null" (exact case) or a null becomes "". Other text is trimmed, so " null "
     * becomes "null", because the check runs before trimming.
     */
    public static String cleanString(String value) {
        return value == null || "null".equals(value) ? "" : value.trim();
    }

    /**
     * Keeps uppercase letters and digits and caps the result at 12 characters. "ab-cd
     * ef12-3456-78" becomes "ABCDEF12345678", which is cut to "ABCDEF123456".
     */
    public static String normalizeCode(CharSequence value) {
        if (value == null) return "";
        // Locale.US makes uppercasing independent of the device language, since some locales map i
        // to a dotted capital that the A-Z filter would then drop.
        String normalized = value.toString().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        return normalized.length() > 12 ? normalized.substring(0, 12) : normalized;
    }

    /**
     * Three outcomes callers must tell apart: text without the "enc1:" prefix comes back
     * unchanged, SDK levels below M give "", and a failed decryption gives null. readCache treats
     * null as a broken key.
     */
    public static String decryptValue(String value) {
        if (value == null) return "";
        if (!value.startsWith("enc1:")) return value;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
        try {
            byte[] input = Base64.decode(value.substring(5), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                    new GCMParameterSpec(128, input, 0, 12));
            return new String(cipher.doFinal(input, 12, input.length - 12), "UTF-8");
        } catch (Exception e) {
            Log.e("NovaSecureStore", "Keystore decryption failed; preserving the stored value for recovery.", e);
            return null;
        }
    }

    /**
     * Rounds half up: 12dp at density 1.5 gives 18.0 + 0.5, so 18 px, and 1dp gives 1.5 + 0.5 =
     * 2.0, so 2 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Output has the form "enc1:" + Base64(IV followed by ciphertext and tag). A null input gives
     * "". An empty input, or any input below SDK M, is returned unchanged. A keystore failure
     * gives null.
     */
    public static String encryptValue(String value) {
        if (value == null || value.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return value == null ? "" : value;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] payload = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, payload, 0, iv.length);
            System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
            return "enc1:" + Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("NovaSecureStore", "Keystore encryption failed; refusing to store this value in plain text.", e);
            return null;
        }
    }

    /**
     * Values below 10,000,000,000 are taken as seconds and multiplied by 1000, so 5 becomes 5000.
     * Larger values are assumed to be milliseconds already.
     */
    public static long toMillis(long dateValue) {
        return dateValue < 10_000_000_000L ? dateValue * 1000L : dateValue;
    }

    /**
     * The file name is the first 16 bytes of SHA-256 over the configId, as 32 hex characters. If
     * the digest is unavailable, the configId's hashCode in hex is used instead. The same configId
     * therefore always maps to the same file.
     */
    public static File cacheFileFor(Context context, String configId) {
        // The directory is only named here; writeCache creates it when needed.
        File directory = new File(context.getCacheDir(), "playlists");
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(configId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            name = hex.toString();
        } catch (Exception ignored) {
            name = Integer.toHexString(configId.hashCode());
        }
        return new File(directory, name + ".json.enc");
    }

    /**
     * The logo is focusable and clickable only when at least one item list has content. The
     * settings button is left out on screens 3 and 4, which show the section pills instead.
     */
    public static LinearLayout createHeader(MainActivity activity, AppState state, String title) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = createTextView(activity, "NOVA", 21, Palette.background, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(roundedBackground(Palette.accent, dpToPx(activity, 12.0f), 0, 0));
        // hasContent is read once when the header is built, so a later change to the lists does
        // not update the logo's focus.
        boolean hasContent = !state.channels.isEmpty() || !state.liveCategoryIdByLabel.isEmpty();
        logo.setFocusable(hasContent);
        logo.setClickable(hasContent);
        logo.setOnClickListener(new ActionClickListener(activity, 0));
        logo.setOnFocusChangeListener(new FocusScaleListener(activity, 0));
        // The logo is a fixed 82 by 40 dp block.
        header.addView(logo, new LinearLayout.LayoutParams(dpToPx(activity, 82.0f), dpToPx(activity, 40.0f)));
        int secondaryColor = Palette.textSecondary;
        TextView titleView = createTextView(activity, title, 13, secondaryColor, true);
        ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        titleParams.setMarginStart(dpToPx(activity, 15.0f));
        header.addView(titleView, titleParams);
        // The license badge only appears on the header whose title is exactly "SETTINGS".
        if ("SETTINGS".equals(title)) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // The license badge is only shown on screens at least 600dp wide
            if (!(displayMetrics.widthPixels / displayMetrics.density < 600.0f)) {
                LinearLayout badge = new LinearLayout(activity);
                badge.setOrientation(LinearLayout.VERTICAL);
                badge.setPaddingRelative(dpToPx(activity, 12.0f), dpToPx(activity, 6.0f),
                        dpToPx(activity, 12.0f), dpToPx(activity, 6.0f));
                badge.setBackground(roundedBackground(Palette.surface, dpToPx(activity, 12.0f),
                        dpToPx(activity, 1.0f), Color.rgb(35, 48, 64)));
                ViewGroup.MarginLayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                badgeParams.setMarginStart(dpToPx(activity, 14.0f));
                header.addView(badge, badgeParams);
                // The badge always shows the license status line. The code line below is added
                // only when describeLicenseCode returns something other than its exact "License
                // code unavailable" text.
                badge.addView(createTextView(activity, LicenseInfo.describeLicenseStatus(activity), 12, Palette.textPrimary, true));
                String licenseCode = LicenseInfo.describeLicenseCode(activity);
                if (!"License code unavailable".equals(licenseCode)) {
                    TextView codeView = createTextView(activity, licenseCode, 11, secondaryColor, true);
                    codeView.setSingleLine(true);
                    LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    codeParams.topMargin = dpToPx(activity, 2.0f);
                    badge.addView(codeView, codeParams);
                }
            }
        }
        // A zero-width view with layout weight 1 takes up the spare width, pushing the settings
        // button or pills to the right edge.
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0f));
        int screen = state.pageIndex;
        if (screen != 3 && screen != 4) {
            View settingsButton = new GearView(activity);
            settingsButton.setContentDescription("Settings");
            settingsButton.setFocusable(true);
            settingsButton.setClickable(true);
            settingsButton.setBackground(roundedBackground(Palette.surface, dpToPx(activity, 18.0f),
                    dpToPx(activity, 1.0f), Color.rgb(35, 52, 65)));
            settingsButton.setOnClickListener(new ActionClickListener(activity, 1));
            settingsButton.setOnFocusChangeListener(new FocusScaleListener(activity, 1));
            header.addView(settingsButton, new LinearLayout.LayoutParams(dpToPx(activity, 48.0f), dpToPx(activity, 42.0f)));
        } else {
            // The catalogue, series and settings pages carry the section pills of the movie page's
            // top bar instead, Settings among them, so every section can be opened from each. They
            // scroll sideways where the screen is too narrow for all of them.
            HorizontalScrollView pillScroll = new HorizontalScrollView(activity);
            pillScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout pills = new LinearLayout(activity);
            pills.setGravity(Gravity.CENTER_VERTICAL);
            // The labels come in a fixed order, and each pill's ItemClickListener receives its
            // label text together with the value 14.
            for (String label : new String[]{"Home", "Live TV", "Movies", "Series", "Favorites", "Search", "Settings"}) {
                TextView pill = createTextView(activity, label, 14, Palette.textPrimary, true);
                pill.setGravity(Gravity.CENTER);
                pill.setPaddingRelative(dpToPx(activity, 14), 0, dpToPx(activity, 14), 0);
                pill.setFocusable(true);
                pill.setClickable(true);
                pill.setOnFocusChangeListener(new FocusStyler(activity, false, 2));
                pill.setOnClickListener(new ItemClickListener(activity, label, 14));
                LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx(activity, 34));
                pillParams.setMarginStart(dpToPx(activity, 6));
                pills.addView(pill, pillParams);
            }
            pillScroll.addView(pills);
            header.addView(pillScroll, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        return header;
    }

    /**
     * Unlike createInputField, the caller chooses the input type (for example a password type) and
     * no initial text is set. It also uses a thicker 2dp border and FocusBackgroundListener with
     * mode 2.
     */
    public static EditText createFormField(int inputType, Context context, String hint) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setTextColor(Palette.textPrimary);
        input.setHintTextColor(Palette.textSecondary);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setPaddingRelative(dpToPx(context, 14.0f), 0, dpToPx(context, 14.0f), 0);
        input.setBackground(roundedBackground(Palette.surfaceRaised,
                dpToPx(context, 11.0f), dpToPx(context, 2.0f), Color.rgb(42, 57, 75)));
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setSelectAllOnFocus(false);
        input.setOnFocusChangeListener(new FocusBackgroundListener(context, 2));
        return input;
    }

    /**
     * Because normalizeCode truncates, any input with at least 12 letters or digits counts as
     * complete, and extra characters are ignored.
     */
    public static boolean isCompleteCode(CharSequence value) {
        return normalizeCode(value).length() == 12;
    }

    /**
     * Returns true only when the package manager finds the package with this id. A lookup failure
     * raising NameNotFoundException gives false.
     */
    public static boolean isVlcInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("org.videolan.vlc", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads any scalar as text so that providers sending ids as numbers or strings parse the same
     * way. null gives "", true gives "true", and a number keeps its literal text, so 1.0 stays
     * "1.0".
     */
    public static String readStringLike(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        if (token == JsonToken.STRING) return reader.nextString();
        if (token == JsonToken.BOOLEAN) return String.valueOf(reader.nextBoolean());
        if (token == JsonToken.NUMBER) return reader.nextString();
        // Objects and arrays are skipped whole and read as "", so the reader stays positioned for
        // the next field.
        reader.skipValue();
        return "";
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the re-check inside
     * the lock stops two threads from creating two keys. KeyGenParameterSpec needs API 23, which
     * matches the SDK checks in encryptValue and decryptValue.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        SecretKey key = cachedKey;
        if (key != null) return key;
        synchronized (IptvUtils.class) {
            key = cachedKey;
            if (key == null) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // An existing key under this alias is reused, so values encrypted in earlier runs
                // can still be decrypted.
                if (keyStore.containsAlias("nova_vault_key")) {
                    cachedKey = (SecretKey) keyStore.getKey("nova_vault_key", null);
                    return cachedKey;
                }
                // The key is made for GCM with no padding, and by default the keystore requires
                // randomized encryption. That is why encryptValue lets the cipher choose the IV
                // and reads it back.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder("nova_vault_key",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
                cachedKey = generator.generateKey();
                return cachedKey;
            }
        }
        return key;
    }

    /**
     * Loads url into view through Glide and records the url in the view's tag first.
     */
    public static void loadImage(Context context, ImageView view, String url) {
        view.setTag(url);
        // Before layout the view reports zero size, so it falls back to 360 by 540 dp to keep
        // decoding bounded.
        int width = view.getWidth() > 0 ? view.getWidth() : dpToPx(context, 360.0f);
        int height = view.getHeight() > 0 ? view.getHeight() : dpToPx(context, 540.0f);
        com.bumptech.glide.RequestManager manager = com.bumptech.glide.Glide.with(view);
        com.bumptech.glide.RequestBuilder<Drawable> request = manager.load(url)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE);
        com.bumptech.glide.RequestBuilder<Drawable> timedRequest = request.timeout(10000);
        // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of alpha and some color depth.
        // Requests time out after 10000 ms, and both loading and failure show the same plain
        // color.
        com.bumptech.glide.load.DecodeFormat format = com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565;
        com.bumptech.glide.RequestBuilder<Drawable> sizedRequest = timedRequest.format(format)
                .override(width, height);
        int placeholderColor = Palette.surfaceRaised;
        sizedRequest.placeholder(new ColorDrawable(placeholderColor))
                .error(new ColorDrawable(placeholderColor)).into(view);
    }

    /**
     * Accepts only absolute http or https addresses after trimming, and throws for anything else,
     * a null host included.
     */
    public static String normalizeBaseUrl(String host) throws Exception {
        okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(host == null ? "" : host.trim());
        if (url == null) {
            throw new Exception("The server address is invalid.");
        }
        return url.toString().replaceAll("/+$", "");
    }

    public static LinearLayout createScreenLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPaddingRelative(dpToPx(context, 42.0f), dpToPx(context, 20.0f),
                dpToPx(context, 42.0f), dpToPx(context, 22.0f));
        layout.setBackgroundColor(Palette.background);
        return layout;
    }

    /**
     * Reads back the h, a, e and l entries that fetchEvents writes. Any parse error empties the
     * list, so callers get all events or none.
     */
    public static ArrayList<SportsEvent> parseSportsEvents(String json) {
        ArrayList<SportsEvent> events = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        events.add(new SportsEvent(item.optString("h", ""), item.optString("a", ""),
                                item.optString("e", ""), item.optString("l", "")));
                    }
                }
            } catch (Exception e) {
                events.clear();
            }
        }
        return events;
    }

    /**
     * Returns 0 for null, empty, the literal "null" or non-numeric text. Spaces are only trimmed
     * for the number parse itself.
     */
    public static long parseExpiry(String value) {
        long result = 0L;
        if (value != null && !value.isEmpty() && !"null".equals(value)) {
            try {
                result = Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * Going through the application context means every caller gets the same "tv_guide" file,
     * whatever context is passed.
     */
    public static SharedPreferences guidePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("tv_guide", Context.MODE_PRIVATE);
    }

    /**
     * Prepares a ListView for remote-control focus: the list itself takes focus and its selector
     * only shows while it is focused.
     */
    public static void styleListView(ListView view) {
        view.setFocusable(true);
        // Blocking descendant focus keeps D-pad focus on the list, so rows move the selector
        // instead of taking focus themselves.
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ColorDrawable focusedSelector = new ColorDrawable(Color.argb(70, 100, 229, 203));
        ColorDrawable hiddenSelector = new ColorDrawable(Color.TRANSPARENT);
        // The selector starts transparent, and ListSelectorFocusListener swaps in the tinted one
        // (alpha 70 of 255) while the list has focus.
        view.setSelector(hiddenSelector);
        view.setOnFocusChangeListener(new ListSelectorFocusListener(view, focusedSelector, hiddenSelector));
        view.setDrawSelectorOnTop(true);
    }

    /**
     * Sort rank for sports categories: "Live Now" (any case, spaces trimmed) ranks 0, any name
     * containing "sport" ranks 1, and everything else ranks 2. "Motorsport" gives 1, and null
     * gives 2.
     */
    public static int categoryOrder(String category) {
        String value = category == null ? "" : category.trim();
        if (value.equalsIgnoreCase("Live Now")) {
            return 0;
        }
        return value.toLowerCase(Locale.ROOT).contains("sport") ? 1 : 2;
    }

    /**
     * Returns null both when there is no cache and when the cache is unusable. In the second case
     * the file is deleted first.
     */
    public static PlaylistCacheEntry readCache(Context context, String configId) {
        File cacheFile = cacheFileFor(context, configId);
        // A missing file is not an error, and nothing is deleted.
        if (!cacheFile.isFile()) {
            return null;
        }
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
            // A different format marker throws, and the catch below deletes the file.
            if (data.readInt() != 0x4E504333) {
                throw new IllegalArgumentException("Unknown playlist cache format");
            }
            String wrappedKey = readCacheString(data);
            String ivText = readCacheString(data);
            // The header's savedAt is a fallback; the value inside the encrypted body replaces it
            // when present.
            long savedAt = data.readLong();
            // A wrapped key without the "enc1:" prefix passes through decryptValue unchanged. Only
            // a null result, meaning keystore decryption failed, is treated as fatal.
            String rawKey = decryptValue(wrappedKey);
            if (rawKey == null) {
                throw new IllegalStateException("Playlist cache key could not be unwrapped");
            }
            byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
            byte[] keyBytes = Base64.decode(rawKey, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length of 128 bits matches the GCM default used by writeCache's cipher.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            try (CipherInputStream decrypted = new CipherInputStream(data, cipher);
                 JsonReader reader = new JsonReader(new InputStreamReader(decrypted, StandardCharsets.UTF_8))) {
                reader.beginObject();
                ArrayList<ChannelInfo> channels = new ArrayList<>();
                String etag = "";
                String modified = "";
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    if ("etag".equals(field)) {
                        etag = reader.nextString();
                        continue;
                    }
                    if ("modified".equals(field)) {
                        modified = reader.nextString();
                        continue;
                    }
                    if ("savedAt".equals(field)) {
                        savedAt = reader.nextLong();
                        continue;
                    }
                    if ("channels".equals(field)) {
                        readChannels(reader, channels);
                        continue;
                    }
                    reader.skipValue();
                }
                reader.endObject();
                // Anything after the closing brace counts as corruption, so the document must hold
                // exactly one object.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw new IllegalArgumentException("Unexpected playlist cache data");
                }
                // Drain the stream so the GCM tag is verified
                while (decrypted.read() != -1) {}
                // A list with no valid channels is treated like a corrupt file: the throw leads to
                // deletion and a null result.
                if (channels.isEmpty()) {
                    throw new IllegalArgumentException("Playlist cache has no streams");
                }
                return new PlaylistCacheEntry(channels, etag, modified, savedAt);
            }
        } catch (Exception | OutOfMemoryError e) {
            cacheFile.delete();
            return null;
        }
    }

    /**
     * Fetches all live streams in one request and groups them by category name, keeping the order
     * in which each group first appears. Channels whose category_id is not in categories get an
     * empty group and are dropped without being counted.
     */
    public static LinkedHashMap<String, List<ChannelInfo>> loadChannelGroups(String host, String user, String pass,
            LinkedHashMap<String, String> categories, ItemBudget budget, LoadProgress progress)
            throws Exception {
        String base = normalizeBaseUrl(host);
        String prefix = base + "/live/" + Uri.encode(user) + "/" + Uri.encode(pass) + "/";
        String accountKey = TaggedHelper.buildCacheKey(host, user);
        okhttp3.OkHttpClient client = HttpClients.standardClient;
        okhttp3.Request request = buildApiRequest(host, user, pass, "get_live_streams", null);
        try (okhttp3.Response response = client.newCall(request).execute()) {
            int code = response.code();
            okhttp3.ResponseBody body = response.body();
            if (body == null || code < 200 || code >= 300) {
                throw buildHttpError(code, body != null ? response.peekBody(8192).string() : "");
            }
            // ProgressInputStream reports bytes read against the declared length; its stage
            // argument is 2, the same value passed to setTotal below.
            ProgressInputStream raw = new ProgressInputStream(body.byteStream(), progress, 2, body.contentLength());
            // The limit here is 80 MiB, above the 20 MiB used by the single-category loaders,
            // because the whole catalogue arrives in one reply.
            SizeLimitInputStream limited = new SizeLimitInputStream(raw, 80 * 1024 * 1024);
            ArrayList<ChannelInfo> channels = new ArrayList<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(limited, StandardCharsets.UTF_8))) {
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    throw new Exception("The service did not return a channel list.");
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // The interrupt flag is checked before each item, so a cancelled load stops
                    // between channels with InterruptedIOException instead of parsing to the end.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    ChannelInfo parsed = parseLiveStream(reader, prefix, accountKey, "", categories);
                    if (parsed != null && !parsed.group.isEmpty()) {
                        channels.add(parsed);
                        budget.loadedCount.incrementAndGet();
                        // The processed count lives in budget, so it can add up across several
                        // calls that share it. One item past maxItems aborts the whole load.
                        int processed = budget.processedCount.incrementAndGet();
                        int maxItems = budget.maxItems;
                        if (processed > maxItems) {
                            throw new LimitExceededException("The catalog has more than " + maxItems + " items.");
                        }
                        // The running total is reported every 250 kept channels, to limit how
                        // often progress updates run.
                        if (channels.size() % 250 == 0) {
                            progress.setTotal(2, channels.size());
                        }
                    }
                }
                reader.endArray();
            }
            // The final count is reported once more so the total is exact even when it is not a
            // multiple of 250.
            progress.setTotal(2, channels.size());
            // Within a group, channels keep provider order: A(News), B(Sport), C(News) give {News:
            // [A, C], Sport: [B]}.
            LinkedHashMap<String, List<ChannelInfo>> grouped = new LinkedHashMap<>();
            for (ChannelInfo channel : channels) {
                if (channel != null && channel.group != null && !channel.group.isEmpty()) {
                    List<ChannelInfo> members = grouped.get(channel.group);
                    if (members == null) {
                        members = new ArrayList<>();
                        grouped.put(channel.group, members);
                    }
                    members.add(channel);
                }
            }
            return grouped;
        }
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast to T unchecked, so the original exception is thrown as it
        // is. The RuntimeException return type lets callers write "throw sneakyThrow(e)", which
        // satisfies the compiler's control-flow checks.
        throw (T) thrown;
    }
}
