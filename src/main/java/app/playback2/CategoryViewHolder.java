package app.playback2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Plain holder for rows whose adapter finds its views through itemView: category chips, the
 * movie grid's banner and cards, and poster cells.
 */
public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public CategoryViewHolder(View view) {
        super(view);
    }
}
