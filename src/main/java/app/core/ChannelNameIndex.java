package app.core;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Display names of one XMLTV guide, filled by GuideXmlHandler and read by
 * NameUtils.findChannelId: normalised name (or "name@ext") to guide channel id, the extension
 * first seen for each name, and the names seen with two different extensions.
 */
public final class ChannelNameIndex {
    public final HashMap<String, String> channelIdsByName = new HashMap<>();
    public final HashMap<String, String> extensionsByName = new HashMap<>();
    public final HashSet<String> ambiguousNames = new HashSet<>();
}
