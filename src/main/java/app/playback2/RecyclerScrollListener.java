/*
 * On each scroll of a RecyclerView, stores the first visible adapter position and the top pixel
 * offset of the first laid-out child into the owner's pendingIndex and pendingOffset. These fields
 * are overwritten on every callback, so they always hold the latest values.
 */
package app.playback2;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    public final LiveChannelScreen owner;
    public final LinearLayoutManager layoutManager;

    public RecyclerScrollListener(LiveChannelScreen owner, LinearLayoutManager layoutManager) {
        this.owner = owner;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // This can be RecyclerView.NO_POSITION (-1) when nothing is laid out; it is stored as is.
        int position = layoutManager.findFirstVisibleItemPosition();

        owner.pendingIndex = position;
        View firstChild = recyclerView.getChildAt(0);
        int offset;
        // With no children the offset is 0. A row partly scrolled off the top has a negative top,
        // for example -40.
        if (firstChild == null) {
            offset = 0;
        } else {
            offset = firstChild.getTop();
        }

        owner.pendingOffset = offset;
    }
}
