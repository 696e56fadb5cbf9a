/*
 * Plain stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which is not served here.
 * DefaultMediaSourceFactory loads `HlsMediaSource$Factory` by name for .m3u8 items. This one reads the
 * playlist (of a master playlist, its first variant) and plays its media segments in order, as one
 * continuous stream, through media3's own progressive source and extractors. A live playlist is read
 * again whenever its known segments run out. No adaptive switching, no encryption, no seeking within
 * the playlist.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressive = new ProgressiveMediaSource.Factory(() -> new SegmentStream(dataSourceFactory.createDataSource()));
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            progressive.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            progressive.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // Returns media3's progressive source over the joined segment stream, not the
            // HlsMediaSource that media3's own factory builds, so the player sees one continuous
            // stream and none of the playlist's structure.
            return progressive.createMediaSource(mediaItem);
        }
    }

    /** The playlist's segments read one after another as one stream. */
    static final class SegmentStream implements DataSource {
        private final DataSource upstream;
        private final ArrayDeque<String> pending = new ArrayDeque<>();
        private Uri uri;
        private String playlistUrl;
        private long nextSequence = -1;
        private long targetDurationMs = 6000;
        private boolean ended;
        private boolean segmentOpen;

        SegmentStream(DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            playlistUrl = uri.toString();
            String text = fetch(playlistUrl);
            if (text.contains("#EXT-X-STREAM-INF")) {
                playlistUrl = firstVariant(playlistUrl, text);
                text = fetch(playlistUrl);
            }
            readMediaPlaylist(text, true);
            // Seeks by reading and dropping that many bytes from the start of the joined stream,
            // whereas media3's HLS source seeks by choosing the segment that holds the wanted
            // time.
            for (long skip = dataSpec.position; skip > 0; ) {
                int read = read(new byte[(int) Math.min(8192, skip)], 0, (int) Math.min(8192, skip));
                if (read == C.RESULT_END_OF_INPUT) break;
                skip -= read;
            }
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            while (true) {
                if (segmentOpen) {
                    int read = upstream.read(buffer, offset, length);
                    if (read != C.RESULT_END_OF_INPUT) return read;
                    upstream.close();
                    segmentOpen = false;
                }
                if (pending.isEmpty()) {
                    if (ended) return C.RESULT_END_OF_INPUT;
                    waitForMoreSegments();
                    continue;
                }
                upstream.open(new DataSpec(Uri.parse(pending.poll())));
                segmentOpen = true;
            }
        }

        private void waitForMoreSegments() throws IOException {
            long deadline = SystemClock.elapsedRealtime() + targetDurationMs / 2;
            try {
                Thread.sleep(Math.max(0, deadline - SystemClock.elapsedRealtime()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            readMediaPlaylist(fetch(playlistUrl), false);
        }

        private String fetch(String url) throws IOException {
            try {
                upstream.open(new DataSpec(Uri.parse(url)));
                return new String(DataSourceUtil.readToEnd(upstream), StandardCharsets.UTF_8);
            } finally {
                upstream.close();
            }
        }

        private static String firstVariant(String baseUrl, String master) throws IOException {
            boolean afterStreamInf = false;
            for (String raw : master.split("\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) afterStreamInf = true;
                else if (afterStreamInf && !line.isEmpty() && !line.startsWith("#")) return UriUtil.resolve(baseUrl, line);
            }
            throw new IOException("The HLS master playlist names no variant.");
        }

        /** Queues the segments not played yet; a live playlist starts three segments before its end. */
        private void readMediaPlaylist(String text, boolean first) {
            long sequence = 0;
            List<String> segments = new ArrayList<>();
            List<Long> sequences = new ArrayList<>();
            String initSegment = null;
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    sequence = Long.parseLong(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDurationMs = (long) (Double.parseDouble(line.substring(22).trim()) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (line.startsWith("#EXT-X-MAP:") && line.contains("URI=\"")) {
                    int start = line.indexOf("URI=\"") + 5;
                    initSegment = UriUtil.resolve(playlistUrl, line.substring(start, line.indexOf('"', start)));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    segments.add(UriUtil.resolve(playlistUrl, line));
                    sequences.add(sequence++);
                }
            }
            int from = 0;
            if (first) {
                if (initSegment != null) pending.add(initSegment);
                if (!ended) from = Math.max(0, segments.size() - 3);
            }
            for (int i = from; i < segments.size(); i++) {
                if (sequences.get(i) > nextSequence || first) {
                    pending.add(segments.get(i));
                    nextSequence = sequences.get(i);
                }
            }
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            pending.clear();
            if (segmentOpen) {
                segmentOpen = false;
                upstream.close();
            }
        }
    }
}
