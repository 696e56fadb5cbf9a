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

/**
 * Recently played items, newest first and capped at 60, stored as a JSON array under "history".
 */
public final class HistoryStore {
    /**
     * Shared by every instance; a single thread runs queued saves one at a time in submission
     * order.
     */
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    public final ArrayList entries;
    public final SharedPreferences prefs;
    public final ExecutorService executor;
    public boolean disabled;

    public HistoryStore(SharedPreferences p) {
        this.entries = new ArrayList();
        this.prefs = p;
        this.executor = IO_EXECUTOR;
        entries.clear();
        try {
            String raw = IptvUtils.decryptValue(p.getString("history", ""));
            // A null decrypt result disables the store, leaving it empty; save() then never
            // writes, so the stored value is left as it is.
            if (raw == null) {
                disabled = true;
                return;
            }
            JSONArray arr = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                HistoryEntry he = new HistoryEntry();
                he.key = o.optString("k");
                he.name = o.optString("n");
                he.url = o.optString("u");
                he.source = o.optString("s");
                // Entries stored without "x" default to "mp4".
                he.extension = o.optString("x", "mp4");
                he.poster = o.optString("p");
                he.category = o.optString("c");
                he.vod = o.optBoolean("v");
                he.position = o.optLong("pos");
                he.duration = o.optLong("dur");
                he.time = o.optLong("t");
                // Entries without a key or a source are dropped.
                if (!he.key.isEmpty() && !he.source.isEmpty()) entries.add(he);
            }
        } catch (Exception ignored) {
            // Any parse failure also disables saving and discards entries read so far.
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

    public final void record(String key, String name, String url, String src, String poster, String cat, boolean isVod) {
        // An existing entry is moved to the front and keeps its stored position and duration.
        HistoryEntry he = findEntry(key);
        if (he == null) {
            he = new HistoryEntry();
            he.key = key;
        } else {
            this.entries.remove(he);
        }
        he.name = name;
        // The url itself is stored empty; only the extension derived from it is kept.
        he.url = "";
        he.source = src == null ? "" : src;
        // For ".../55.m3u8" ext becomes "m3u8"; a missing suffix, one over five characters, or one
        // with other characters keeps "ts" for live or "mp4" for VOD.
        String ext = isVod ? "mp4" : "ts";
        try {
            String path = URI.create(url).getPath();
            if (path != null && !path.isEmpty()) {
                String filename = path.substring(path.lastIndexOf(47) + 1);
                int dot = filename.lastIndexOf(46);
                if (dot >= 0 && dot != filename.length() - 1) {
                    String sub = filename.substring(dot + 1);
                    if (sub.length() <= 5 && sub.matches("[A-Za-z0-9]+")) {
                        ext = sub.toLowerCase(Locale.ROOT);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        he.extension = ext;
        he.poster = poster == null ? "" : poster;
        he.category = cat == null ? "" : cat;
        he.vod = isVod;
        he.time = System.currentTimeMillis();
        this.entries.add(0, he);
        while (this.entries.size() > 60) {
            this.entries.remove(this.entries.size() - 1);
        }
        save();
    }

    public final void save() {
        if (disabled) return;
        JSONArray arr = new JSONArray();
        for (Iterator it = this.entries.iterator(); it.hasNext();) {
            HistoryEntry e = (HistoryEntry) it.next();
            try {
                arr.put(new JSONObject().put("k", e.key).put("n", e.name).put("u", e.url)
                    .put("s", e.source).put("x", e.extension).put("p", e.poster).put("c", e.category)
                    .put("v", e.vod).put("pos", e.position).put("dur", e.duration).put("t", e.time));
            } catch (JSONException ignored) {
            }
        }
        // The JSON snapshot is built on the calling thread, so later changes to entries do not
        // alter a queued write.
        String json = arr.toString();
        executor.execute(new PlayerTaskRunnable(this, json, 18));
    }

    public final void updateProgress(long pos, long dur, String key) {
        HistoryEntry he = findEntry(key);
        // Only VOD entries with a positive duration are tracked; for example, with dur 3,600,000
        // ms any pos from 3,570,000 on is stored as 0.
        if (he == null || !he.vod || dur <= 0 || pos < 0) return;
        // Skips writing when the position moved under 5 s and the duration is the same: pos 12,000
        // against a stored 9,000 saves nothing.
        if (Math.abs(pos - he.position) < 5000 && dur == he.duration) return;
        // near the end the next playback starts from the beginning
        he.position = pos >= dur - 30000 ? 0 : pos;
        he.duration = dur;
        save();
    }
}
