/*
 * Accepts directory entries whose name ends in ".json.enc", compared case-sensitively.
 */
package app.playback2;

import java.io.File;
import java.io.FilenameFilter;

public final class EncryptedJsonFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".json.enc");
    }
}
