package app.cache;

import app.playback2.ChannelInfo;

import java.util.ArrayList;

/** A decoded playlist cache file: its channels and the validators of the response they came from. */
public final class PlaylistCacheEntry {
    public final ArrayList<ChannelInfo> channels;
    public final String etag;
    public final String lastModified;
    public final long savedAt;

    public PlaylistCacheEntry(ArrayList<ChannelInfo> channels, String etag, String lastModified, long savedAt) {
        this.channels = channels;
        this.etag = etag;
        this.lastModified = lastModified;
        this.savedAt = savedAt;
    }

    // A cached playlist is only usable while it holds channels
    public boolean isValid() {
        return channels != null && !channels.isEmpty();
    }
}
