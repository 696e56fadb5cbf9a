/*
 * Turns the screen's visibleMovies list into RecyclerView rows of two kinds: a wide featured
 * banner for position 0 while no filter key is set, and a poster card for every other row.
 * onCreateViewHolder builds each kind's views in code, and onBindViewHolder finds them again. For
 * the banner it uses a View[] tag, and for cards it uses the child order. Binding loads images
 * through IptvUtils, wires click handlers and stores the bound banner's poster and play button on
 * the screen. onViewRecycled passes each departing row to IptvUtils.recycleImages.
 */
package app.playback2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ActionTask;
import tv.nova.player.MainActivity;

public final class MediaRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   public final MovieBrowserScreen screen;
   /**
    * Pixel sizes, since they go straight into LinearLayout.LayoutParams. The width also sets the
    * title and subtitle widths, so card text ellipsizes at the poster's edge.
    */
   public final int posterWidth;
   public final int posterHeight;

   public MediaRowAdapter(MovieBrowserScreen screen, int posterWidth, int posterHeight) {
      this.screen = screen;
      this.posterWidth = posterWidth;
      this.posterHeight = posterHeight;
   }

   @Override
   public final int getItemCount() {
      // The banner shows item 0 of the same list rather than an extra entry, so the count is just
      // the list size.
      return screen.visibleMovies.size();
   }

   // View type 0 is the featured banner, shown first while no filter is active.
   @Override
   public final int getItemViewType(int position) {
      // With no filter and three movies, position 0 gives 0 and positions 1 and 2 give 1. With any
      // filter key set, every position gives 1, so the first movie becomes an ordinary card.
      return position == 0 && screen.state.filterKey.isEmpty() && !screen.visibleMovies.isEmpty() ? 0 : 1;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ChannelInfo item = screen.visibleMovies.get(position);
      int viewType = this.getItemViewType(position);
      View itemView = holder.itemView;
      MainActivity activity = screen.activity;
      if (viewType == 0) {
         // The indices follow the array set at the end of the banner branch of onCreateViewHolder:
         // image, title, details, play, info. Both sides must change together.
         View[] tag = (View[])itemView.getTag();
         ImageView image = (ImageView)tag[0];
         TextView title = (TextView)tag[1];
         TextView details = (TextView)tag[2];
         // The screen holds references to the most recently bound banner's poster and play button,
         // and each rebind replaces them.
         screen.posterView = image;
         screen.featuredPlayButton = tag[3];
         title.setText(TitleParser.cleanTitle(item.name));
         // A reused banner is blanked first so the previous item's details and picture don't
         // linger while the new ones load.
         details.setText("");
         image.setImageDrawable(null);
         String imageUrl = item.logo;
         if (imageUrl != null && !imageUrl.isEmpty()) {
            IptvUtils.loadImage(activity, image, imageUrl);
         }

         // The third argument tells the click sources apart: 0 for the play button, 1 for more
         // info, and 2 for a card tap.
         tag[3].setOnClickListener(new ClickHandler(screen, item, 0));
         tag[4].setOnClickListener(new ClickHandler(screen, item, 1));
         // The details line is filled only through this task, which is handed the image, item and
         // details view and passed to loadDetailsThen for this item.
         screen.loadDetailsThen(item, new ActionTask(screen, image, item, details, 8));
      } else {
         LinearLayout layout = (LinearLayout)itemView;
         ImageView poster = (ImageView)layout.getChildAt(0);
         TextView title = (TextView)layout.getChildAt(1);
         TextView subtitle = (TextView)layout.getChildAt(2);
         StringBuilder titleBuilder = new StringBuilder();
         String favoriteMark;
         // A favorite named "Heat" shows as "★ Heat", and a non-favorite shows as just the cleaned
         // title.
         if (screen.state.favorites.contains(item.key)) {
            favoriteMark = "★ ";
         } else {
            favoriteMark = "";
         }

         title.setText(titleBuilder.append(favoriteMark).append(TitleParser.cleanTitle(item.name)).toString());
         String subtitleText = TitleParser.detectLanguage(item);
         String yearText;
         if (item.year > 0) {
            yearText = String.valueOf(item.year);
         } else {
            yearText = "";
         }

         // With year 1995 and language "EN" the subtitle is "1995  ·  EN". With year 0 only the
         // language shows. With year 1995 and no language only "1995" shows.
         if (!yearText.isEmpty()) {
            if (subtitleText.isEmpty()) {
               subtitleText = yearText;
            } else {
               subtitleText = yearText + "  ·  " + subtitleText;
            }
         }

         subtitle.setText(subtitleText);
         // Image and tag are both cleared before any new load so a recycled card never keeps the
         // previous poster. A null or empty logo leaves the placeholder background.
         poster.setImageDrawable(null);
         poster.setTag(null);
         String imageUrl = item.logo;
         if (imageUrl != null && !imageUrl.isEmpty()) {
            IptvUtils.loadImage(activity, poster, imageUrl);
         }

         layout.setOnClickListener(new ClickHandler(screen, item, 2));
         // The long-click listener receives this card's title view along with the item.
         layout.setOnLongClickListener(new FavoriteLongClickListener(screen, item, title));
      }

   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      ViewGroup root;
      if (viewType == 0) {
         MainActivity activity = screen.activity;
         FrameLayout banner = new FrameLayout(activity);
         // The banner fills the width at a fixed 190dp height, and its 16dp rounded outline clips
         // the image.
         banner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, IptvUtils.dpToPx(activity, 190.0F)));
         banner.setBackgroundColor(Palette.surface);
         banner.setOutlineProvider(new RoundedOutline(IptvUtils.dpToPx(activity, 16.0F)));
         banner.setClipToOutline(true);

         ImageView image = new ImageView(activity);
         image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         banner.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         View shade = new View(activity);
         // The left-to-right gradient goes from nearly opaque to mostly clear in the same dark
         // tone, darkening the side where the text column sits.
         shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.argb(245, 8, 14, 22), Color.argb(200, 8, 14, 22), Color.argb(30, 8, 14, 22)}));
         banner.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         LinearLayout content = new LinearLayout(activity);
         content.setOrientation(LinearLayout.VERTICAL);
         content.setGravity(Gravity.CENTER_VERTICAL);
         content.setPaddingRelative(IptvUtils.dpToPx(activity, 26.0F), IptvUtils.dpToPx(activity, 14.0F), IptvUtils.dpToPx(activity, 26.0F), IptvUtils.dpToPx(activity, 14.0F));
         // The FEATURED label is fixed text and is not kept in the tag, so binding never touches
         // it.
         content.addView(IptvUtils.createTextView(activity, "FEATURED", 11, Palette.accent, true));
         TextView title = IptvUtils.createTextView(activity, "", 24, Palette.textPrimary, true);
         title.setSingleLine(true);
         title.setEllipsize(TextUtils.TruncateAt.END);
         // Title and details share a fixed 560dp width. The title ellipsizes on one line and the
         // details after two.
         content.addView(title, new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 560.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
         TextView details = IptvUtils.createTextView(activity, "", 13, Color.rgb(200, 212, 222), false);
         details.setMaxLines(2);
         details.setEllipsize(TextUtils.TruncateAt.END);
         details.setGravity(Gravity.TOP);
         content.addView(details, new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 560.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
         LinearLayout buttons = new LinearLayout(activity);
         buttons.setOrientation(LinearLayout.HORIZONTAL);
         TextView playButton = IptvUtils.createButton(activity, "▶  PLAY", true);
         TextView infoButton = IptvUtils.createButton(activity, "MORE INFO", false);
         buttons.addView(playButton, new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 130.0F), IptvUtils.dpToPx(activity, 38.0F)));
         // Only the info button gets the 10dp start margin. The params variable is then reused for
         // the button row's top margin.
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 130.0F), IptvUtils.dpToPx(activity, 38.0F));
         params.setMarginStart(IptvUtils.dpToPx(activity, 10.0F));
         buttons.addView(infoButton, params);
         params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         params.topMargin = IptvUtils.dpToPx(activity, 10.0F);
         content.addView(buttons, params);
         banner.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         // Views looked up again in onBindViewHolder by index.
         banner.setTag(new View[]{image, title, details, playButton, infoButton});
         root = banner;
      } else {
         MainActivity activity = screen.activity;
         LinearLayout card = new LinearLayout(activity);
         card.setOrientation(LinearLayout.VERTICAL);
         int padding = IptvUtils.dpToPx(activity, 5.0F);
         card.setPaddingRelative(padding, padding, padding, IptvUtils.dpToPx(activity, 6.0F));
         // Cards are focusable and clickable, and their focus changes go to the FocusChangeHandler
         // set at the end of this branch.
         card.setFocusable(true);
         card.setClickable(true);
         card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

         ImageView poster = new ImageView(activity);
         poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
         poster.setBackgroundColor(Palette.surfaceRaised);
         poster.setOutlineProvider(new RoundedOutline(IptvUtils.dpToPx(activity, 10.0F)));
         poster.setClipToOutline(true);

         // The poster's size comes from the constructor, and its 10dp rounded outline clips the
         // image to round corners.
         card.addView(poster, new LinearLayout.LayoutParams(this.posterWidth, this.posterHeight));
         TextView title = IptvUtils.createTextView(activity, "", 13, Palette.textPrimary, true);
         title.setSingleLine(true);
         title.setEllipsize(TextUtils.TruncateAt.END);
         int textPadding = IptvUtils.dpToPx(activity, 2.0F);
         title.setPaddingRelative(textPadding, IptvUtils.dpToPx(activity, 6.0F), textPadding, 0);
         card.addView(title, new LinearLayout.LayoutParams(this.posterWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
         TextView subtitle = IptvUtils.createTextView(activity, "", 11, Palette.textSecondary, false);
         subtitle.setSingleLine(true);
         subtitle.setEllipsize(TextUtils.TruncateAt.END);
         subtitle.setPaddingRelative(textPadding, 0, textPadding, 0);
         card.addView(subtitle, new LinearLayout.LayoutParams(this.posterWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
         // The handler is built with the screen and the code 3.
         card.setOnFocusChangeListener(new FocusChangeHandler(screen, 3));
         root = card;
      }

      // Both row kinds share one holder class. Binding reaches the views only through itemView.
      return new CategoryViewHolder(root);
   }

   @Override
   public final void onViewRecycled(RecyclerView.ViewHolder holder) {
      // This runs for both row kinds, passing the whole row view to recycleImages when
      // RecyclerView recycles it.
      IptvUtils.recycleImages(holder.itemView);
   }
}
