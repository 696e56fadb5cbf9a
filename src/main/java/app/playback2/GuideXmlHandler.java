/*
 * SAX handler that reads an XMLTV document in one pass. It builds a name-to-id index from each
 * channel's display names, maps the caller's playlist entries to guide channel ids, and collects
 * programmes of those mapped channels that overlap the window from windowStart to windowEnd.
 * Entries are resolved only once the channel data is in, triggered at the first <programme> or at
 * document end. Every result goes into collections passed in by the caller, and state carries
 * across callbacks, so an instance serves one document.
 */
package app.playback2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import app.core.ChannelNameIndex;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class GuideXmlHandler extends DefaultHandler {

    public final ArrayList channelEntries;
    public final HashSet knownChannelIds;
    public final ChannelNameIndex nameIndex;
    public final HashMap channelAliases;
    public final HashSet wantedChannelIds;
    public final Calendar calendar;
    /**
     * Window bounds share the units of XmltvGuide.parseTime results; a programme is kept when it
     * overlaps the half-open range.
     */
    public final long windowStart;
    public final long windowEnd;
    public final HashMap programmes;
    public String currentChannelId = "";
    /**
     * True between a channel's <display-name> start and end tags, while its text is buffered.
     */
    public boolean inChannelName = false;
    public boolean namesResolved = false;

    // Current <programme> being assembled.
    public String programmeChannelId = "";
    public long programmeStart = -1;
    public long programmeStop = -1;
    public String programmeTitle = "";
    public String programmeDesc = "";
    public boolean keepProgramme = false;
    public boolean inTitle = false;
    public boolean inDesc = false;
    public final StringBuilder textBuffer = new StringBuilder();

    public GuideXmlHandler(ArrayList channelEntries, HashSet knownChannelIds,
                    ChannelNameIndex nameIndex, HashMap channelAliases,
                    HashSet wantedChannelIds, Calendar calendar, long windowStart, long windowEnd,
                    HashMap programmes) {
        this.channelEntries = channelEntries;
        this.knownChannelIds = knownChannelIds;
        this.nameIndex = nameIndex;
        this.channelAliases = channelAliases;
        this.wantedChannelIds = wantedChannelIds;
        this.calendar = calendar;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.programmes = programmes;
    }

    /**
     * Runs at most once, guarded by namesResolved. It reads knownChannelIds and nameIndex, so it must
     * run after the <channel> elements are read. It is called at the first <programme> and again
     * at endDocument. Entries that resolve to no id are skipped.
     */
    public final void resolveChannelNames() {
        if (namesResolved) {
            return;
        }
        namesResolved = true;
        for (ChannelInfo entry : (ArrayList<ChannelInfo>) channelEntries) {
            // An entry whose own EPG id exists in the guide keeps that id; otherwise its display
            // name is matched against the index.
            String channelId = XmltvGuide.normalizeKey(entry.epgId);
            if (channelId.isEmpty() || !knownChannelIds.contains(channelId)) {
                String title          = entry.name;
                Matcher matcher       = NameUtils.TAG_PREFIX.matcher(title == null ? "" : title);
                // Group 1 of TAG_PREFIX, lowercased, becomes the country tag, and the prefix is
                // removed before the name is normalized.
                String countryTag     = matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : "";
                String strippedTitle  = !countryTag.isEmpty()
                        ? NameUtils.TAG_PREFIX.matcher(title).replaceFirst("")
                        : title;
                String normName       = NameUtils.normalizeChannelName(strippedTitle);
                String matchedId  = NameUtils.findChannelId(normName, countryTag, nameIndex);
                int pipeIndex = strippedTitle.lastIndexOf('|');
                // When a tagged title finds no match, only the text after its last '|' is tried
                // again with the same tag.
                if (matchedId.isEmpty() && !countryTag.isEmpty() && pipeIndex >= 0) {
                    matchedId = NameUtils.findChannelId(NameUtils.normalizeChannelName(strippedTitle.substring(pipeIndex + 1)), countryTag, nameIndex);
                }
                // Ids from the index are normalized like epgId, so both paths yield keys
                // comparable with programme channel attributes.
                channelId = XmltvGuide.normalizeKey(matchedId);
            }
            if (channelId.isEmpty()) {
                continue;
            }
            // Several entries may map to the same id: wantedChannelIds holds it once, while
            // channelAliases keeps each entry's key.
            channelAliases.put(entry.key, channelId);
            wantedChannelIds.add(channelId);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("channel".equalsIgnoreCase(qName)) {
            // The trimmed raw id is kept as the name index value, while knownChannelIds gets the
            // normalized form used when resolving entries.
            currentChannelId = attributes.getValue("id") != null ? attributes.getValue("id").trim() : "";
            if (!currentChannelId.isEmpty()) {
                knownChannelIds.add(XmltvGuide.normalizeKey(currentChannelId));
            }
            return;
        }

        if ("display-name".equalsIgnoreCase(qName) && !currentChannelId.isEmpty()) {
            inChannelName = true;
            textBuffer.setLength(0);
            return;
        }

        if ("programme".equalsIgnoreCase(qName)) {
            // Resolve channel names once, before the first programme is read.
            resolveChannelNames();
            programmeChannelId = XmltvGuide.normalizeKey(attributes.getValue("channel"));
            programmeStart = XmltvGuide.parseTime(attributes.getValue("start"), calendar);
            programmeStop = XmltvGuide.parseTime(attributes.getValue("stop"), calendar);
            programmeTitle = "";
            programmeDesc = "";
            // With a window of 1000 to 2000, a programme from 900 to 1100 is kept. One from 2000
            // to 2100 is dropped because its start is not before windowEnd, and one from 500 to
            // 1000 is dropped because its stop is not after windowStart.
            keepProgramme = wantedChannelIds.contains(programmeChannelId)
                    && programmeStart > 0
                    && programmeStop > programmeStart
                    && programmeStop > windowStart
                    && programmeStart < windowEnd;
            return;
        }

        // Keep only the first title and desc of a wanted programme.
        if (keepProgramme && "title".equalsIgnoreCase(qName) && programmeTitle.isEmpty()) {
            inTitle = true;
            textBuffer.setLength(0);
            return;
        }
        if (keepProgramme && "desc".equalsIgnoreCase(qName) && programmeDesc.isEmpty()) {
            inDesc = true;
            textBuffer.setLength(0);
        }
    }

    @Override
    public void characters(char[] text, int start, int length) {
        if (inChannelName || inTitle || inDesc) {
            textBuffer.append(text, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (inChannelName && "display-name".equalsIgnoreCase(qName)) {
            // A channel with several display names adds an index entry for each one.
            String name = textBuffer.toString().trim();
            String channelId = currentChannelId;
            String norm = NameUtils.normalizeChannelName(name);
            if (!norm.isEmpty()) {
                HashMap<String, String> idsByName = nameIndex.channelIdsByName;
                // The first channel to claim a normalized name keeps it, and later channels with
                // the same name do not overwrite it.
                if (!idsByName.containsKey(norm)) idsByName.put(norm, channelId);
                String ext = NameUtils.getExtension(channelId);
                if (!ext.isEmpty()) {
                    // The name@extension key lets a shared name still resolve when the extension
                    // from NameUtils.getExtension tells the channels apart.
                    String nameWithExt = norm + "@" + ext;
                    if (!idsByName.containsKey(nameWithExt)) idsByName.put(nameWithExt, channelId);
                    HashMap<String, String> extensionsByName = nameIndex.extensionsByName;
                    // extensionsByName remembers the first extension seen for each name. A later,
                    // different extension marks the name ambiguous, while a repeat of the same
                    // extension does not.
                    String prev = extensionsByName.get(norm); if (prev == null) extensionsByName.put(norm, ext); else if (!prev.equals(ext)) nameIndex.ambiguousNames.add(norm);
                }
            }
            inChannelName = false;
            return;
        }
        if ("channel".equalsIgnoreCase(qName)) {
            currentChannelId = "";
            return;
        }
        if (inTitle && "title".equalsIgnoreCase(qName)) {
            programmeTitle = textBuffer.toString().trim();
            inTitle = false;
            return;
        }
        if (inDesc && "desc".equalsIgnoreCase(qName)) {
            programmeDesc = textBuffer.toString().trim();
            inDesc = false;
            return;
        }
        if ("programme".equalsIgnoreCase(qName)) {
            // Kept programmes are appended per channel in document order, and untitled ones are
            // dropped.
            if (keepProgramme && !programmeTitle.isEmpty()) {
                List list = (List) programmes.get(programmeChannelId);
                if (list == null) {
                    list = new ArrayList();
                    programmes.put(programmeChannelId, list);
                }
                list.add(new Programme(programmeStart, programmeStop, programmeTitle, programmeDesc));
            }
            // The flags reset after every programme, whether it was kept or not.
            keepProgramme = false;
            inTitle = false;
            inDesc = false;
        }
    }

    @Override
    public void endDocument() {
        // Resolve names even when the document has no programmes.
        resolveChannelNames();
    }
}
