package app.playback2;

import java.io.File;

import tv.nova.player.AppUpdate$UpdateFiles;
import tv.nova.player.MainActivity;

/** Runs one of two file jobs on the given file, chosen by mode. */
public final class FileTask implements Runnable {
    public final File file;
    public final int mode;

    public FileTask(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 passes the file to AppUpdate$UpdateFiles.process. Any other mode deletes it
        // recursively.
        switch (mode) {
            case 0:
                AppUpdate$UpdateFiles.process(file);
                break;
            default:
                MainActivity.deleteRecursively(file);
                break;
        }
    }
}
