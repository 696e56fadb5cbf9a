// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.playlist;

public class PlaylistBundle {
    public boolean loadPending;
    public void loadPlaylist(boolean allowDeltaUpdate) {}
    public void load(android.net.Uri uri) {}
}
