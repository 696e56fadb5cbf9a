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
        // Deletes the file recursively. (A mode 0 handed the file to AppUpdate$UpdateFiles.process,
        // a class missing from the code; nothing builds a FileTask with mode 0.)
        switch (mode) {
            default:
                MainActivity.deleteRecursively(file);
                break;
        }
    }
}
