/*
 * Builds a File array of the requested length, as the generator for a stream's toArray.
 */
package app.playback2;

import java.io.File;
import java.util.function.IntFunction;

public final class FileArrayFactory implements IntFunction {
    @Override
    public final Object apply(int length) {
        return new File[length];
    }
}
