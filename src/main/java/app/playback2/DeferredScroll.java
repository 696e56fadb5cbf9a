/*
 * Scrolls a list to a saved position when run, so it can be posted until after layout. Mode 0
 * moves a ListView, and any other mode a LinearLayoutManager, to position with offset pixels from
 * the top.
 */
package app.playback2;

import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class DeferredScroll implements Runnable {
    public final int mode;
    public final Object target;
    public final int position;
    public final int offset;

    public DeferredScroll(int position, int offset, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ListView view = (ListView) target;
                // Skips the scroll when the adapter is missing or too short, for example 10 items
                // with position 10.
                if (view.getAdapter() != null && view.getAdapter().getCount() > position) {
                    view.setSelectionFromTop(position, offset);
                }
                return;
            }
            default: {
                LinearLayoutManager layoutManager = (LinearLayoutManager) target;
                layoutManager.scrollToPositionWithOffset(position, offset);
                return;
            }
        }
    }
}
