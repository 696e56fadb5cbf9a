/*
 * Runnable that delivers a finished load to a ListScreen. mode picks the target: 0 appends
 * episodes, 1 appends series, and any other value replaces categories. After a successful apply it
 * calls render.
 */
package app.playback2;

import java.util.ArrayList;

// Applies loaded rows to a ListScreen while its revision and screen state are unchanged.
public final class PageUpdateTask implements Runnable {
    public final int mode;
    public final ListScreen owner;
    public final int expectedRevision;
    public final ArrayList items;
    public final String status;

    public PageUpdateTask(ListScreen owner, int expectedRevision, ArrayList items, String status, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.expectedRevision = expectedRevision;
        this.items = items;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A result is applied only while the revision and state.catalogSection (6) are
                // unchanged, so a late load cannot overwrite a newer screen.
                if (expectedRevision == owner.revision &&
                        owner.state.catalogSection == 6) {
                    owner.loading = false;
                    // Appends to episodes, so rows already in the list stay and the new ones
                    // follow them.
                    owner.episodes.addAll(items);
                    owner.status = status;
                    owner.render();
                }
                break;
            case 1:
                if (expectedRevision == owner.revision &&
                        owner.state.catalogSection == 6) {
                    owner.loading = false;
                    // Appends to seriesList in the same way, keeping any earlier rows.
                    owner.seriesList.addAll(items);
                    owner.status = status;
                    owner.render();
                }
                break;
            default:
                if (expectedRevision == owner.revision &&
                        owner.state.catalogSection == 6) {
                    owner.loading = false;
                    // Categories are cleared first, so repeating a delivery replaces the list
                    // instead of duplicating it.
                    owner.categories.clear();
                    owner.categories.addAll(items);
                    owner.status = status;
                    owner.render();
                }
                break;
        }
    }
}
