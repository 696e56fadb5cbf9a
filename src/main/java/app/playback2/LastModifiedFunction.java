/*
 * Maps a File to lastModified: milliseconds since the epoch, or 0 when the file is missing or
 * unreadable.
 */
package app.playback2;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object file) {
        return ((File)file).lastModified();
    }
}
