/*
 * Builds a rounded, clickable and focusable button as a FrameLayout that stacks a centred label
 * over an indeterminate spinner which starts hidden; colours come from ThemeUtils and depend on
 * the primary flag, and disabling the button also dims it.
 */
package app.playback2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Rounded button with a hidden progress spinner. */
public final class ActionButton extends FrameLayout {
    public ActionButton(Context context, String label, boolean primary) {
        super(context);
        setMinimumHeight(ThemeUtils.dp(context, 48.0F));
        setClickable(true);
        setFocusable(true);
        // Primary buttons get the accent fill and a stroke colour of 0; others get the panel fill
        // outlined with the theme stroke.
        setBackground(ThemeUtils.createRoundedBackground(primary ? ThemeUtils.accent : ThemeUtils.panel, 10.0F, primary ? 0 : ThemeUtils.stroke, context));
        TextView text = ThemeUtils.createTextView(context, label, 15.0F, primary ? ThemeUtils.accentInk : ThemeUtils.text, true);
        text.setGravity(Gravity.CENTER);
        addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        int size = ThemeUtils.dp(context, 22.0F);
        addView(progress, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setPadding(ThemeUtils.dp(context, 16.0F), 0, ThemeUtils.dp(context, 16.0F), 0);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled buttons drop to 45% opacity and return to full opacity when enabled again.
        setAlpha(enabled ? 1.0F : 0.45F);
    }
}
