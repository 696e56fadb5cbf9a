/*
 * Immutable guide entry that turns a null title or description into an empty string and computes
 * lower-case copies once, using Locale.ROOT so the result does not depend on the device language.
 */
package app.playback2;

import java.util.Locale;

public final class Programme {
    public final long start;
    public final long end;
    public final String title;
    public final String titleLower;
    public final String description;
    /** Lower-case title and description, for searching by programme. */
    public final String searchText;

    public Programme(long start, long end, String title, String description) {
        this.start = start;
        this.end = end;
        if (title == null) {
            title = "";
        }
        this.title = title;
        titleLower = title.toLowerCase(Locale.ROOT);
        if (description == null) {
            description = "";
        }
        this.description = description;
        // A title of "News" with the description "Late Edition" gives "news late edition".
        searchText = titleLower + " " + description.toLowerCase(Locale.ROOT);
    }
}
