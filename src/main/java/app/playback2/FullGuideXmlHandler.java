/*
 * SAX handler that fills two caller-supplied maps from an XMLTV document: the first http(s) icon
 * URL of each channel, and every programme that has a channel, a valid time range and a title,
 * grouped by normalized channel id. Flags and one shared text buffer record which element is open,
 * so state carries across callbacks and an instance serves one document at a time. Programmes are
 * appended in document order, with no sorting and no time window.
 */
package app.playback2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class FullGuideXmlHandler extends DefaultHandler {

    public final HashMap iconUrls;
    public final Calendar calendar;
    public final HashMap programmes;
    /**
     * Normalized id of the <channel> being read, or empty outside one; icons are recorded only
     * while it is set.
     */
    public String currentChannelId = "";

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

    public FullGuideXmlHandler(HashMap iconUrls, Calendar calendar, HashMap programmes) {
        this.iconUrls = iconUrls;
        this.calendar = calendar;
        this.programmes = programmes;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("channel".equalsIgnoreCase(qName)) {
            currentChannelId = XmltvGuide.normalizeKey(attributes.getValue("id"));
            return;
        }

        // Keep the first http(s) icon of each channel.
        if ("icon".equalsIgnoreCase(qName) && !currentChannelId.isEmpty() && !keepProgramme) {
            String src = attributes.getValue("src");
            String url = src != null ? src.trim() : "";
            if ((url.startsWith("http://") || url.startsWith("https://"))
                    && !iconUrls.containsKey(currentChannelId)) {
                iconUrls.put(currentChannelId, url);
            }
            return;
        }

        if ("programme".equalsIgnoreCase(qName)) {
            currentChannelId = "";
            programmeChannelId = XmltvGuide.normalizeKey(attributes.getValue("channel"));
            // A parseTime result of 0 or below counts as unparsed, and a stop that is not after
            // start drops the programme; for example, start 1000 with stop 1000 fails the check.
            programmeStart = XmltvGuide.parseTime(attributes.getValue("start"), calendar);
            programmeStop = XmltvGuide.parseTime(attributes.getValue("stop"), calendar);
            programmeTitle = "";
            programmeDesc = "";
            // Keep programmes of any channel that have a valid time range.
            keepProgramme = !programmeChannelId.isEmpty()
                    && programmeStart > 0 && programmeStop > programmeStart;
            return;
        }

        // Only the first title is captured. If it trims to empty, a later <title> can still fill
        // it, and a programme still untitled at its end is discarded.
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
        if (inTitle || inDesc) {
            // SAX may split one element's text across several calls, so the pieces are appended
            // until the closing tag.
            textBuffer.append(text, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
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
            if (keepProgramme && !programmeTitle.isEmpty()) {
                // Each channel's list is created on first use and reused for all later programmes
                // with that id.
                List list = (List) programmes.get(programmeChannelId);
                if (list == null) {
                    list = new ArrayList();
                    programmes.put(programmeChannelId, list);
                }
                list.add(new Programme(programmeStart, programmeStop, programmeTitle, programmeDesc));
            }
            // The flags are reset after every programme, kept or not, so no text from the next
            // element leaks into this one.
            keepProgramme = false;
            inTitle = false;
            inDesc = false;
        }
    }
}
