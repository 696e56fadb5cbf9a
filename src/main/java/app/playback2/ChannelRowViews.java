/*
 * Builds one home-list row in code. A horizontal host holds a vertical text column that takes the
 * leftover width, then a small round dot and a square star. The views are created once in the
 * constructor and exposed as final fields, so callers change their text, progress, colour and
 * listeners rather than rebuilding the row. Every size goes through ThemeUtils.dp, so it scales
 * with screen density.
 */
package app.playback2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one home list row: host is the row, then the title, the subtitle, the progress
 * bar, the dot and the star.
 */
public final class ChannelRowViews {
    public final LinearLayout host;
    public final TextView title;
    public final TextView subtitle;
    public final ProgressBar progress;
    public final View dot;
    public final TextView star;

    public ChannelRowViews(Context context) {
        this.host = new LinearLayout(context);
        this.host.setOrientation(LinearLayout.HORIZONTAL);
        this.host.setGravity(Gravity.CENTER_VERTICAL);
        this.host.setMinimumHeight(ThemeUtils.dp(context, 64.0f));
        this.host.setPadding(ThemeUtils.dp(context, 16.0f), ThemeUtils.dp(context, 8.0f), ThemeUtils.dp(context, 8.0f), ThemeUtils.dp(context, 8.0f));
        // The host is clickable and focusable, so the whole row can take D-pad focus and clicks
        // apart from the star.
        this.host.setClickable(true);
        this.host.setFocusable(true);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(0, 0, ThemeUtils.dp(context, 8.0f), 0);
        TextView title = ThemeUtils.createTextView(context, "", 15.0f, ThemeUtils.text, true);
        this.title = title;
        texts.addView(title);
        TextView subtitle = ThemeUtils.createTextView(context, "", 13.0f, ThemeUtils.subtle, false);
        this.subtitle = subtitle;
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = ThemeUtils.dp(context, 3.0f);
        texts.addView(subtitle, subtitleParams);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        this.progress = progress;
        // Max 1000, so progress is set in thousandths; 500 fills half the bar.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(ThemeUtils.accent));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeUtils.stroke));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtils.dp(context, 3.0f));
        progressParams.topMargin = ThemeUtils.dp(context, 6.0f);
        texts.addView(progress, progressParams);
        // Width 0 with weight 1 lets the text column take all the width that the dot and the star
        // leave.
        this.host.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        View dot = new View(context);
        this.dot = dot;
        // A 999 radius is far more than half the 8dp size, so the dot is drawn as a full circle.
        dot.setBackground(ThemeUtils.createRoundedBackground(ThemeUtils.ready, 999.0f, 0, context));
        int dotSize = ThemeUtils.dp(context, 8.0f);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotParams.rightMargin = ThemeUtils.dp(context, 6.0f);
        this.host.addView(dot, dotParams);
        // The row starts with an outlined star. The content description gives screen readers a
        // label, because the glyph alone has none.
        TextView star = ThemeUtils.createTextView(context, "\u2606", 22.0f, ThemeUtils.subtle, false);
        this.star = star;
        star.setGravity(Gravity.CENTER);
        star.setClickable(true);
        star.setContentDescription("Favorite");
        // The 48dp square gives the star its own touch target, separate from the row's click.
        int starSize = ThemeUtils.dp(context, 48.0f);
        this.host.addView(star, new LinearLayout.LayoutParams(starSize, starSize));
    }
}
