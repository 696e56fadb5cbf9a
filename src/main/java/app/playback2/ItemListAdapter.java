/*
 * ArrayAdapter that builds one styled TextView row per item, in one of three styles chosen by
 * kind. It reuses the convert view only when it is already a TextView. Each row gets its text,
 * typeface, padding, minimum height and a rounded background. Kinds 0 and 1 also attach the shared
 * focus and click listeners, passing this adapter and the row's item, so events route back through
 * the adapter's owner.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.callback.CatalogScreen;
import tv.nova.player.MainActivity;

/**
 * The kind picks the row type. 0 shows ChannelInfo rows with a CatalogScreen owner. 1 shows
 * category strings with a LiveChannelScreen owner. Any other kind shows plain strings with a
 * ListScreen owner. Resource 0 is passed because getView builds every row itself.
 */
public final class ItemListAdapter extends ArrayAdapter {

    public final int kind;
    public final Object owner;

    public ItemListAdapter(Object owner, Context context, ArrayList items, int kind) {
        super(context, 0, items);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        switch (kind) {
        case 0: {
            // A recycled view is reused only when it is a TextView. Otherwise a new TextView is
            // built with the activity as its context.
            TextView row = view instanceof TextView ? (TextView) view : new TextView((MainActivity) ((CatalogScreen) owner).owner);
            ChannelInfo item = (ChannelInfo) getItem(position);
            boolean starred = ((AppState) ((CatalogScreen) owner).state).favorites.contains(item.key);
            // %02d pads the 1-based position to two digits. Position 4 with name "Sports" and
            // starred true gives "05   Sports  ★". Position 99 gives "100", with no padding.
            row.setText(String.format(Locale.US, "%02d   %s%s",
                    position + 1, item.name, starred ? "  ★" : ""));
            row.setTextColor(Palette.textPrimary);
            row.setTextSize(14);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.setGravity(Gravity.CENTER_VERTICAL);
            MainActivity activity = (MainActivity) ((CatalogScreen) owner).owner;
            row.setPaddingRelative(IptvUtils.dpToPx(activity, 12), 0, IptvUtils.dpToPx(activity, 12), 0);
            row.setMinHeight(IptvUtils.dpToPx(activity, 54));
            row.setFocusable(true);
            row.setClickable(true);
            // This matches the unfocused style drawn by FocusHighlighter mode 0, so losing focus
            // returns the row to exactly this look.
            row.setBackground(IptvUtils.roundedBackground(Palette.background, IptvUtils.dpToPx(activity, 11), IptvUtils.dpToPx(activity, 1), Color.rgb(35, 48, 64)));
            row.setOnFocusChangeListener(new FocusHighlighter(this, row, 0));
            row.setOnClickListener(new ItemClickListener(this, item, 0));
            row.setFocusable(false);
            row.setClickable(false);
            // The long press toggles the favorite through the owner CatalogScreen. The star in
            // this row's text is recomputed only when getView builds the row again.
            row.setOnLongClickListener(new ItemLongPressListener(this, item, 0));
            return row;
        }
        case 1: {
            String label = (String) getItem(position);
            TextView row = view instanceof TextView ? (TextView) view : new TextView(((LiveChannelScreen) owner).activity);
            // Labels in SportsEventFilter.CATEGORIES are drawn as headings: no index or count,
            // highlight colour, and bold.
            boolean isCategory = SportsEventFilter.CATEGORIES.contains(label);
            String displayText = label;
            if (!isCategory) {
                LiveChannelScreen screen = (LiveChannelScreen) owner;
                Integer count = (Integer) screen.categoryCounts.get(label);
                int index = screen.categoryNames.indexOf(label);
                // The prefix is the 1-based index in categoryNames. Index 2 with count 15 gives "3
                // News  ·  15". An absent label has no prefix, and a null count drops the count
                // suffix.
                String prefix = index >= 0 ? index + 1 + "   " : "";
                displayText = count != null ? prefix + label + "  ·  " + count : prefix + label;
            }
            row.setText(displayText);
            row.setTextColor(isCategory ? LiveChannelScreen.HIGHLIGHT : LiveChannelScreen.TEXT_PRIMARY);
            row.setTextSize(14);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setTypeface(Typeface.create("sans-serif-medium", isCategory ? Typeface.BOLD : Typeface.NORMAL));
            row.setGravity(Gravity.CENTER_VERTICAL);
            MainActivity activity = ((LiveChannelScreen) owner).activity;
            row.setPaddingRelative(IptvUtils.dpToPx(activity, 10), 0, IptvUtils.dpToPx(activity, 8), 0);
            row.setMinHeight(IptvUtils.dpToPx(activity, 48));
            boolean selected = label.equals(((LiveChannelScreen) owner).state.selectedLiveCategory);
            // Styling uses the state at bind time. Focus decides the fill first and selection
            // second, and both focused and selected rows get a 2dp highlight stroke. Example: an
            // unfocused selected row gets the HIGHLIGHT_DARK fill and a 2dp HIGHLIGHT stroke.
            int fill = row.hasFocus() ? LiveChannelScreen.ACCENT_DARK : (selected ? LiveChannelScreen.HIGHLIGHT_DARK : Palette.surfaceRaised);
            int radius = IptvUtils.dpToPx(activity, 9);
            int strokeWidth = IptvUtils.dpToPx(activity, row.hasFocus() || selected ? 2 : 1);
            int strokeColor = row.hasFocus() ? LiveChannelScreen.HIGHLIGHT : (selected ? LiveChannelScreen.HIGHLIGHT : Color.rgb(35, 48, 64));
            row.setBackground(IptvUtils.roundedBackground(fill, radius, strokeWidth, strokeColor));
            row.setFocusable(true);
            row.setClickable(true);
            // The focus listener receives the selected flag computed here for this label.
            row.setOnFocusChangeListener(new FocusHighlightListener(this, row, selected));
            row.setOnClickListener(new ItemClickListener(this, label, 1));
            row.setFocusable(false);
            row.setClickable(false);
            return row;
        }
        default: {
            TextView row = view instanceof TextView ? (TextView) view : new TextView(((ListScreen) owner).activity);
            String name = (String) getItem(position);
            // The default kind adds two leading spaces on top of the padding, uses 17sp text, and
            // attaches no listeners.
            row.setText("  " + name);
            row.setTextColor(Palette.textPrimary);
            row.setTextSize(17);
            row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = IptvUtils.dpToPx(((ListScreen) owner).activity, 14);
            row.setPaddingRelative(padding, 0, padding, 0);
            row.setMinHeight(IptvUtils.dpToPx(((ListScreen) owner).activity, 54));
            row.setBackground(IptvUtils.roundedBackground(Palette.background, IptvUtils.dpToPx(((ListScreen) owner).activity, 11), IptvUtils.dpToPx(((ListScreen) owner).activity, 1), Color.rgb(35, 48, 64)));
            row.setFocusable(false);
            row.setClickable(false);
            return row;
        }
        }
    }
}
