/*
 * Fetches supplementary XMLTV guides: download keeps one gzip file per feed name in the app cache
 * and reuses it for 12 hours, while fillMissing parses a guide URL only for channels that the
 * given XmltvGuide has no programmes for. Downloads stream into a .part file that is renamed over
 * the cached file only once the whole body has arrived, and a failed refresh falls back to the
 * older cached copy. The static windows limit fillMissing to programmes from 2 hours back to 24
 * hours ahead.
 */
package app.playback2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ExtraGuides {
    public static final long CACHE_MAX_AGE;
    public static final long PAST_WINDOW;
    public static final long FUTURE_WINDOW;
    /**
     * Lower-case country keys mapped to one or more feed names; "tr" is the only key with two.
     */
    public static final HashMap<String, String[]> COUNTRY_FEEDS;

    static {
        TimeUnit unit = TimeUnit.HOURS;
        // 12 hours is 43,200,000 ms, 2 hours 7,200,000 ms and 24 hours 86,400,000 ms.
        CACHE_MAX_AGE = unit.toMillis(12L);
        PAST_WINDOW = unit.toMillis(2L);
        FUTURE_WINDOW = unit.toMillis(24L);
        COUNTRY_FEEDS = new HashMap<>();
        COUNTRY_FEEDS.put("us", new String[]{"US2"});
        COUNTRY_FEEDS.put("uk", new String[]{"UK1"});
        COUNTRY_FEEDS.put("ca", new String[]{"CA2"});
        COUNTRY_FEEDS.put("fr", new String[]{"FR1"});
        COUNTRY_FEEDS.put("de", new String[]{"DE1"});
        COUNTRY_FEEDS.put("it", new String[]{"IT1"});
        COUNTRY_FEEDS.put("es", new String[]{"ES1"});
        COUNTRY_FEEDS.put("pl", new String[]{"PL1"});
        COUNTRY_FEEDS.put("tr", new String[]{"TR1", "TR3"});
        COUNTRY_FEEDS.put("al", new String[]{"AL1"});
        COUNTRY_FEEDS.put("in", new String[]{"IN4"});
        COUNTRY_FEEDS.put("ae", new String[]{"AE1"});
        COUNTRY_FEEDS.put("sa", new String[]{"SA2"});
        COUNTRY_FEEDS.put("bein", new String[]{"BEIN1"});
    }

    /** Returns the cached guide file, downloading it again when it is older than the cache age. */
    public static File download(Context context, String feed) throws IOException {
        File folder = new File(context.getCacheDir(), "extra-guides");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("no cache folder");
        }
        File target = new File(folder, feed + ".xml.gz");
        // A cached file modified less than 12 hours ago is returned without a request; one 13
        // hours old is fetched again.
        if (target.isFile() && System.currentTimeMillis() - target.lastModified() < CACHE_MAX_AGE) {
            return target;
        }
        // The body goes to a separate .part file, so an interrupted or oversized download never
        // overwrites the cached guide.
        File part = new File(folder, feed + ".part");
        Request.Builder builder = new Request.Builder();
        // The base address can be replaced through the nova.extraguides.api system property; feed
        // "UK1" becomes the base plus "UK1.xml.gz".
        builder.url(System.getProperty("nova.extraguides.api", "https://epgshare01.online/epgshare01/epg_ripper_") + feed + ".xml.gz");
        builder.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");
        builder.get();
        Request request = builder.build();
        try {
            OkHttpClient client = HttpClients.standardClient;
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body;
                // A non-2xx status or a missing body throws, and the catch below turns that into a
                // stale-cache fallback when a cached file exists.
                if (!response.isSuccessful() || (body = response.body()) == null) {
                    throw new IOException("HTTP " + response.code());
                }
                try (InputStream input = body.byteStream();
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    long total = 0L;
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // Bytes are counted before they are written, so the 40 MiB cap stops the
                        // copy as soon as one read crosses it.
                        total += read;
                        // 40 MiB
                        if (total > 41943040L) {
                            throw new IOException("guide too large");
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including the size cap, discards the partial file and returns the
            // old cached guide if there is one; the error is rethrown only when there is no cached
            // file.
            part.delete();
            if (!target.isFile()) {
                throw e;
            }
            return target;
        }
        // renameTo can fail when the target already exists, so the old file is deleted and the
        // rename is tried once more; if that also fails, the old guide is already gone and the
        // method throws.
        if (!part.renameTo(target)) {
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("could not save guide");
            }
        }
        return target;
    }

    /** Loads programmes from the given guide for the channels that have none yet. */
    public static void fillMissing(XmltvGuide guide, ArrayList<ChannelInfo> channels, String url, int generation)
            throws IOException, ParserConfigurationException, SAXException {
        ArrayList<ChannelInfo> missing = new ArrayList<>();
        for (ChannelInfo channel : channels) {
            // The lookup goes through epgKey, so a channel whose alias already points at
            // programmes counts as covered.
            if (guide.programmesFor(guide.epgKey(channel)).isEmpty()) {
                missing.add(channel);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("Accept", "application/xml, text/xml, application/gzip, */*");
        builder.header("User-Agent", "NovaTV/1.1.14 (Fire TV)");
        builder.get();
        Request request = builder.build();
        OkHttpClient client = HttpClients.standardClient;
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body;
            if (!response.isSuccessful() || (body = response.body()) == null) {
                throw new IOException("HTTP " + response.code());
            }
            // The generation is passed on so that programmes parsed after a guide reset are
            // discarded, not merged; the window runs from now minus 2 hours to now plus 24 hours.
            guide.loadForChannels(body.byteStream(), missing, System.currentTimeMillis(), ExtraGuides.PAST_WINDOW,
                    ExtraGuides.FUTURE_WINDOW, generation);
        }
    }
}
