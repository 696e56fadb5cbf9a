/*
 * Swaps a ListView's selector drawable when a watched view gains or loses focus, so the highlight
 * colour shows whether that view is focused.
 */
package app.playback2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

public final class ListSelectorFocusListener implements View.OnFocusChangeListener {
    public final ListView listView;
    public final ColorDrawable focusedDrawable;
    public final ColorDrawable unfocusedDrawable;

    public ListSelectorFocusListener(ListView listView, ColorDrawable focusedDrawable, ColorDrawable unfocusedDrawable) {
        this.listView = listView;
        this.focusedDrawable = focusedDrawable;
        this.unfocusedDrawable = unfocusedDrawable;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // The watched view need not be the list itself; only listView's selector changes.
        ColorDrawable selector = focused ? focusedDrawable : unfocusedDrawable;
        listView.setSelector(selector);
    }
}
