package app.playback2;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.LayoutPositions;
import app.recycler.ScrollTracker;

/**
 * RecyclerView version of scroll tracking. After every scroll it records the first visible adapter
 * position and the first child's top offset in pendingIndex and pendingOffset.
 */
public final class RecyclerScrollListener extends ScrollTracker {
    public final ChannelBrowser2 owner;
    public final LinearLayoutManager layoutManager;

    public RecyclerScrollListener(ChannelBrowser2 owner, LinearLayoutManager layoutManager) {
        this.owner = owner;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = this.layoutManager;
        View firstVisible = layoutManager.D0(0, layoutManager.u(), false);
        int position;
        if (firstVisible == null) {
            // -1 means no child is visible.
            position = -1;
        } else {
            position = LayoutPositions.getPosition(firstVisible);
        }

        ChannelBrowser2 owner = this.owner;
        owner.pendingIndex = position;
        // The offset comes from child 0 and is 0 when the view has no children.
        View firstChild = recyclerView.getChildAt(0);
        int offset;
        if (firstChild == null) {
            offset = 0;
        } else {
            offset = firstChild.getTop();
        }

        owner.pendingOffset = offset;
    }
}
