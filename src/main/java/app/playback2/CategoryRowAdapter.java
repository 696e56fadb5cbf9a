/*
 * Fills a RecyclerView with chips, one per key/title pair, and highlights the chip whose key
 * equals selectedKey. Each chip's click hands its key to the onSelect target through an
 * ItemClickListener. With looping on, the item count is inflated and positions wrap back onto the
 * real items, so the row seems to repeat.
 */
package app.playback2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class CategoryRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final HomeScreen host;
        public final ArrayList<String> keys; public final ArrayList<String> titles;
        public final String selectedKey; public final ChipRowTarget onSelect; public final int itemCount, itemPadding; public final boolean looping;
        public CategoryRowAdapter(HomeScreen host, int itemPadding, int itemCount, ArrayList<String> keys, ArrayList<String> titles, String selectedKey, ChipRowTarget onSelect, boolean looping) {
            this.host=host;this.itemPadding=itemPadding;this.itemCount=itemCount;this.keys=keys;this.titles=titles;this.selectedKey=selectedKey;this.onSelect=onSelect;this.looping=looping; }

@Override
public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Each cell is an empty FrameLayout 36 dp high with right padding for spacing; the chip itself
    // is created later in onBindViewHolder.
    FrameLayout container = new FrameLayout(host.activity);
    container.setPadding(0, 0, itemPadding, 0);
    container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ThemeUtils.dp(host.activity, 36)));
    return new CategoryViewHolder(container);
}

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position wraps by modulo, so with itemCount 3, position 7 shows item 1. The
        // container is emptied first because a recycled holder still holds its old chip.
        FrameLayout container=(FrameLayout)holder.itemView; int index=position%itemCount; String key=keys.get(index); container.removeAllViews();
        View chip=host.createChip(titles.get(index),key.equals(selectedKey));
        chip.setOnClickListener(new ItemClickListener (onSelect,key,8)); container.addView(chip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    @Override public final int getItemCount() {
        // Looping gives 1000 copies of the items, a long but finite list that the modulo in
        // onBindViewHolder maps back to real entries; 5 items give 5000 positions.
        return looping?itemCount*1000:itemCount;
    }
    }
