/*
 * Wraps a playlist stream and fails with an IOException once more than 20971520 bytes (20 × 1024 ×
 * 1024) have been read through either read method.
 */
package app.playback2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    public long bytesRead;

    public LimitedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public final int read() throws IOException {
        int value = in.read();
        if (value < 0) return value;
        bytesRead += 1;
        if (bytesRead > 20971520L) {
            throw new IOException("Playlist is larger than 20 MB.");
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        // End of stream (-1) and empty reads are passed back without counting.
        if (count <= 0) return count;
        bytesRead += count;
        if (bytesRead > 20971520L) {
            throw new IOException("Playlist is larger than 20 MB.");
        }
        return count;
    }
}
