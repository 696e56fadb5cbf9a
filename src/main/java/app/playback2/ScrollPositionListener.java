/*
 * On each scroll callback of an AbsListView, records the first visible item and its child's top
 * offset into the owner's scrollIndex and scrollOffset. Changes of scroll state are ignored.
 */
package app.playback2;

import android.view.View;
import android.widget.AbsListView;

public final class ScrollPositionListener implements AbsListView.OnScrollListener {
    public final LiveChannelScreen owner;

    public ScrollPositionListener(LiveChannelScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        owner.scrollIndex = firstVisibleItem;
        View firstChild = listView.getChildAt(0);
        int offset;
        // An empty list gives offset 0. A row partly scrolled above the list has a negative top.
        if (firstChild == null) {
            offset = 0;
        } else {
            offset = firstChild.getTop();
        }

        owner.scrollOffset = offset;
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
    }
}
