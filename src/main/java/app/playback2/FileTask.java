package app.playback2;

import java.io.File;

import tv.nova.player.MainActivity;

/** Deletes the given file or directory tree. */
public final class FileTask implements Runnable {
    public final File file;
    public final int mode;

    public FileTask(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Deletes the file recursively, whatever the mode.
        switch (mode) {
            default:
                MainActivity.deleteRecursively(file);
                break;
        }
    }
}
