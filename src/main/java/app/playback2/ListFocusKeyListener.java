/*
 * Traps left and right D-pad key-downs on a view. Right sends focus to the list. Left tries
 * leftView, then rightView, then the list, taking the first that is not null. Key-up events and
 * any other keys return false and keep their default handling.
 */
package app.playback2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

public final class ListFocusKeyListener implements View.OnKeyListener {
    public final ListView list;
    public final View leftView;
    public final View rightView;

    public ListFocusKeyListener(ListView list, View leftView, View rightView) {
        this.list = list;
        this.leftView = leftView;
        this.rightView = rightView;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                this.list.requestFocus();
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left is consumed even when both fallbacks are null, in which case the list gets
                // focus.
                handled = true;
                if (this.leftView != null) {
                    this.leftView.requestFocus();
                } else if (this.rightView != null) {
                    this.rightView.requestFocus();
                } else {
                    this.list.requestFocus();
                }
            }
        }

        return handled;
    }
}
