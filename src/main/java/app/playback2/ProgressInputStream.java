/*
 * Counts bytes passing through a stream and, in steps of at least 64 KiB, publishes the count and
 * a byte fraction into one stage of a shared LoadProgress under its lock.
 */
package app.playback2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends FilterInputStream {
    public final LoadProgress progress;
    public final int stageIndex;
    public final long totalBytes;
    public long bytesRead;
    public long lastReportedBytes;

    public ProgressInputStream(InputStream stream, LoadProgress progress, int index, long total) {
        super(stream);
        this.progress = progress;
        this.stageIndex = index;
        this.totalBytes = total;
    }

    public final void advance(long count) {
        if (count <= 0) return;
        bytesRead += count;
        // Reports are throttled: with 16 KiB reads, only every fourth read updates progress.
        if (bytesRead - lastReportedBytes < 65536L) return;
        lastReportedBytes = bytesRead;
        // Progress is capped below 1.0 until the stage is marked done
        synchronized (progress) {
            if (!progress.stageDone[stageIndex]) {
                progress.stageBytesRead[stageIndex] = Math.max(0L, bytesRead);
                // With an unknown or zero total only the byte count changes.
                if (totalBytes > 0L) {
                    progress.stageProgress[stageIndex] = Math.min(0.99, (double) bytesRead / totalBytes);
                }
            }
        }
    }

    @Override
    public final int read() throws IOException {
        int result = super.read();
        if (result >= 0) advance(1L);
        return result;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        // End of stream returns -1, which advance ignores.
        advance(count);
        return count;
    }
}
