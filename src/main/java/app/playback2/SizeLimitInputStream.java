/*
 * Wraps a stream, counts the bytes read and throws IOException once the count passes sizeLimit.
 * The one-argument constructor uses an 80 MB limit and XMLTV wording, and the other takes a
 * caller's limit and provider wording.
 */
package app.playback2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SizeLimitInputStream extends FilterInputStream {

    public long bytesRead = 0;
    public final long sizeLimit;
    public final int mode;

    public SizeLimitInputStream(InputStream input) {
        super(input);
        // 80 * 1024 * 1024 = 83,886,080 bytes.
        this.sizeLimit = 80 * 1024 * 1024; // 80 MB
        this.mode = 0;
    }

    public SizeLimitInputStream(InputStream input, long maxBytes) {
        super(input);
        this.sizeLimit = maxBytes;
        this.mode = 1;
    }

    @Override
    public int read() throws IOException {
        switch (mode) {
            case 0:
                int data = super.read();
                // End of stream (-1) is not counted, so reaching the limit exactly is allowed and
                // only the next byte fails.
                if (data >= 0 && ++bytesRead > sizeLimit) {
                    throw new IOException("XMLTV stream exceeded size limit.");
                }
                return data;
            default:
                int value = super.read();
                if (value >= 0 && ++bytesRead > sizeLimit) {
                    throw new IOException("Provider response exceeded the size limit.");
                }
                return value;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        switch (mode) {
            case 0:
                // Each request is capped at the remaining bytes plus 1, so an overrun is detected
                // without reading far past the limit. With a limit of 100 and 95 bytes read, a
                // 4096-byte request asks for 6; if all 6 arrive, the total is 101 and the read
                // throws.
                int count = super.read(buffer, offset, (int) Math.min(length, (sizeLimit - bytesRead) + 1));
                if (count > 0) {
                    bytesRead += count;
                    if (bytesRead > sizeLimit) {
                        throw new IOException("XMLTV stream exceeded size limit.");
                    }
                }
                return count;
            default:
                int n = super.read(buffer, offset, (int) Math.min(length, (sizeLimit - bytesRead) + 1));
                if (n > 0) {
                    bytesRead += n;
                    if (bytesRead > sizeLimit) {
                        throw new IOException("Provider response exceeded the size limit.");
                    }
                }
                return n;
        }
    }
}
