/*
 * Keeps a most-recent-first list of played items. The list is loaded once from the "history"
 * preference as JSON and written back whole on every change. The constructor decodes the stored
 * string and fills entries. record moves or inserts an entry at the front and caps the list, and
 * updateProgress stores a resume position for VOD entries; both end in save. save builds the JSON
 * on the calling thread and hands the string to a task on the shared single-thread executor. A
 * stored value that fails to decode or parse sets disabled, and after that save does nothing.
 */
package app.playback2;

import android.content.SharedPreferences;

import app.core.PlayerTaskRunnable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryStore {
    /**
     * Shared by every instance, so saves from all stores run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    public final ArrayList entries;
    public final SharedPreferences prefs;
    public final ExecutorService executor;
    /**
     * Set only by the constructor when loading fails, which keeps a bad stored value from being
     * overwritten.
     */
    public boolean disabled;

    public HistoryStore(SharedPreferences prefs) {
        this.entries = new ArrayList();
        this.prefs = prefs;
        this.executor = IO_EXECUTOR;
        entries.clear();
        try {
            String raw = IptvUtils.decryptValue(prefs.getString("history", ""));
            if (raw == null) {
                disabled = true;
                return;
            }
            // An empty stored value reads as an empty array; a value that is not a JSON array
            // throws and lands in the catch.
            JSONArray array = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                HistoryEntry entry = new HistoryEntry();
                entry.key = item.optString("k");
                entry.name = item.optString("n");
                entry.url = item.optString("u");
                entry.source = item.optString("s");
                entry.extension = item.optString("x", "mp4");
                entry.poster = item.optString("p");
                entry.category = item.optString("c");
                entry.vod = item.optBoolean("v");
                entry.position = item.optLong("pos");
                entry.duration = item.optLong("dur");
                entry.time = item.optLong("t");
                // Rows missing a key or a source are dropped; rows with no "x" field default to
                // mp4.
                if (!entry.key.isEmpty() && !entry.source.isEmpty()) entries.add(entry);
            }
        } catch (Exception ignored) {
            disabled = true;
            entries.clear();
        }
    }

    public final HistoryEntry findEntry(String key) {
        for (Iterator it = this.entries.iterator(); it.hasNext();) {
            HistoryEntry e = (HistoryEntry) it.next();
            if (e.key.equals(key)) return e;
        }
        return null;
    }

    /**
     * Keys are matched with equals, so playing the same key again moves the existing entry to the
     * front and keeps its stored position and duration.
     */
    public final void record(String key, String name, String url, String src, String poster, String cat, boolean isVod) {
        HistoryEntry entry = findEntry(key);
        if (entry == null) {
            entry = new HistoryEntry();
            entry.key = key;
        } else {
            this.entries.remove(entry);
        }
        entry.name = name;
        entry.url = "";
        entry.source = src == null ? "" : src;
        // The extension defaults to mp4 for VOD and ts otherwise. It is replaced only by a 1–5
        // character alphanumeric suffix on the last path segment: ".../123.MKV" gives "mkv", while
        // ".../stream" and ".../file." keep the default. A null or malformed url throws a
        // RuntimeException here and also keeps the default.
        String ext = isVod ? "mp4" : "ts";
        try {
            String path = URI.create(url).getPath();
            if (path != null && !path.isEmpty()) {
                String filename = path.substring(path.lastIndexOf('/') + 1);
                int dot = filename.lastIndexOf('.');
                if (dot >= 0 && dot != filename.length() - 1) {
                    String sub = filename.substring(dot + 1);
                    if (sub.length() <= 5 && sub.matches("[A-Za-z0-9]+")) {
                        ext = sub.toLowerCase(Locale.ROOT);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        entry.extension = ext;
        entry.poster = poster == null ? "" : poster;
        entry.category = cat == null ? "" : cat;
        entry.vod = isVod;
        entry.time = System.currentTimeMillis();
        this.entries.add(0, entry);
        // Entries beyond 60 are removed from the end, which holds the oldest.
        while (this.entries.size() > 60) {
            this.entries.remove(this.entries.size() - 1);
        }
        save();
    }

    public final void save() {
        if (disabled) return;
        JSONArray array = new JSONArray();
        for (Iterator it = this.entries.iterator(); it.hasNext();) {
            HistoryEntry e = (HistoryEntry) it.next();
            try {
                array.put(new JSONObject().put("k", e.key).put("n", e.name).put("u", e.url)
                    .put("s", e.source).put("x", e.extension).put("p", e.poster).put("c", e.category)
                    .put("v", e.vod).put("pos", e.position).put("dur", e.duration).put("t", e.time));
            } catch (JSONException ignored) {
            }
        }
        String json = array.toString();
        executor.execute(new PlayerTaskRunnable(this, json, 18));
    }

    public final void updateProgress(long pos, long dur, String key) {
        HistoryEntry entry = findEntry(key);
        // Only VOD entries with a positive duration and a non-negative position are tracked.
        if (entry == null || !entry.vod || dur <= 0 || pos < 0) return;
        // Skips the write when the position moved by under 5000 and the duration is unchanged, so
        // frequent progress calls cause few saves. Example: with dur 600000, pos 575000 is at
        // least 570000, so 0 is stored.
        if (Math.abs(pos - entry.position) < 5000 && dur == entry.duration) return;
        // near the end the next playback starts from the beginning
        entry.position = pos >= dur - 30000 ? 0 : pos;
        entry.duration = dur;
        save();
    }
}
