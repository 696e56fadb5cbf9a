/*
 * Shows channels as a grid of poster cards in a RecyclerView. onCreateViewHolder builds each card
 * as a vertical layout holding a poster frame above a two-line title; in the frame, child 0 is a
 * name placeholder and child 1 is the logo image. onBindViewHolder finds those views by these
 * child positions, so both methods must keep the same layout order. Binding cancels any earlier
 * Glide load on the recycled image, shows the channel name in the placeholder and loads the logo
 * at the poster's pixel size, handing the placeholder to PosterLoadListener.
 */
package app.playback2;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public final class PosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final HomeScreen screen;
    /**
     * The list is kept as passed, so the item count and binding read its contents at call time.
     */
    public final List<ChannelInfo> items;

    public PosterAdapter(HomeScreen screen, List<ChannelInfo> items) {
        super();
        this.screen = screen;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelInfo item = this.items.get(position);
        LinearLayout card = (LinearLayout) holder.itemView;
        ViewGroup poster = (FrameLayout) card.getChildAt(0);
        ((TextView) poster.getChildAt(0)).setText(item.name);
        ImageView image = (ImageView) poster.getChildAt(1);
        TextView placeholder = (TextView) poster.getChildAt(0);
        if (image != null) {
            // Clearing cancels a request left over from the item this view showed before, so a
            // late logo cannot appear on the wrong card.
            Glide.with(image).clear(image);
        }
        image.setImageDrawable(null);
        // The placeholder is shown again on every bind, so a channel without a logo shows its
        // name.
        placeholder.setVisibility(View.VISIBLE);
        String logo = item.logo;
        if (logo != null && !logo.isEmpty()) {
            int columns = screen.activity.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
            Context context = screen.activity;
            // Uses the same column rule as onCreateViewHolder: 5 columns from 600 dp up, otherwise
            // 3. If ThemeUtils.dp gives 48 and 16 px, a 1080 px screen in 3 columns yields (1080 -
            // 48) / 3 - 16 = 328 px wide and 492 px tall; Math.max keeps the size at least 1.
            int width = Math.max(1,
                    (context.getResources().getDisplayMetrics().widthPixels - ThemeUtils.dp(context, 24.0F)) / columns - ThemeUtils.dp(context, 8.0F));
            // Decodes straight to the card size in RGB_565 and caches the resized result on disk;
            // a load gives up after 10 seconds.
            Glide.with(image)
                    .load(logo)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .timeout(10000)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(width, width * 3 / 2)
                    .centerCrop()
                    .listener(new PosterLoadListener(placeholder))
                    .into(image);
        }
        ((TextView) card.getChildAt(1)).setText(item.name);
        // A new listener on each bind captures the current item, because recycled cards show
        // different channels.
        card.setOnClickListener(new ItemClickListener(this, item, 10));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(screen.activity);
        card.setOrientation(LinearLayout.VERTICAL);
        Context context = screen.activity;
        card.setPadding(ThemeUtils.dp(context, 4.0F), ThemeUtils.dp(context, 4.0F), ThemeUtils.dp(context, 4.0F), ThemeUtils.dp(context, 10.0F));
        card.setClickable(true);
        FrameLayout poster = new FrameLayout(context);
        poster.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.panelAlt, 10.0F, ThemeUtils.stroke, context));
        // Clipping to the outline keeps the image inside the rounded corners of the background.
        poster.setClipToOutline(true);
        TextView placeholder = ThemeUtils.createTextView(context, "", 13.0F, ThemeUtils.subtle, true);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(ThemeUtils.dp(context, 6.0F), 0, ThemeUtils.dp(context, 6.0F), 0);
        poster.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int columns = context.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
        int width = (context.getResources().getDisplayMetrics().widthPixels - ThemeUtils.dp(context, 24.0F)) / columns - ThemeUtils.dp(context, 8.0F);
        // The poster height is 1.5 times the column width, which gives a 2:3 portrait shape.
        card.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 3 / 2));
        TextView title = ThemeUtils.createTextView(context, "", 12.0F, ThemeUtils.text, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ThemeUtils.dp(context, 6.0F);
        card.addView(title, params);
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CategoryViewHolder(card);
    }
}
