package app.playback2;

import java.util.Locale;

/**
 * One playable item: a live channel, a movie, a series episode or an M3U playlist entry.
 * hlsUrl and tsUrl are the alternative live URLs (null where there are none); name and epgId are
 * never null.
 */
public final class ChannelInfo {
    public final String name;
    public final String url;
    public final String key;
    public final String logo;
    public final String group;
    public final String hlsUrl;
    public final String tsUrl;
    public final String epgId;
    public final String userAgent;
    public final String referer;
    // Lower-case name, matched against lower-cased search queries
    public final String searchKey;
    // Release year of a movie, 0 when unknown
    public int year;

    public ChannelInfo(String name, String url, String key, String logo, String group, String hlsUrl,
            String tsUrl, String epgId, String userAgent, String referer) {
        this.name = name == null ? "" : name;
        this.url = url;
        this.key = key;
        this.logo = logo;
        this.group = group;
        this.hlsUrl = hlsUrl;
        this.tsUrl = tsUrl;
        this.epgId = epgId == null ? "" : epgId;
        this.userAgent = userAgent;
        this.referer = referer;
        this.searchKey = this.name.toLowerCase(Locale.ROOT);
    }

    public ChannelInfo(String name, String url, String key, String logo, String group) {
        this(name, url, key, logo, group, null, null, "", "", "");
    }
}
