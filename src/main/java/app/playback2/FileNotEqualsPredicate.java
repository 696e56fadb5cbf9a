/*
 * Keeps every file except the excluded one; File.equals compares abstract paths, so a different
 * spelling of the same file still passes.
 */
package app.playback2;

import java.io.File;
import java.util.function.Predicate;

public final class FileNotEqualsPredicate implements Predicate {
    public final File excluded;

    public FileNotEqualsPredicate(File excluded) {
        this.excluded = excluded;
    }

    @Override
    public final boolean test(Object file) {
        return !((File)file).equals(this.excluded);
    }
}
