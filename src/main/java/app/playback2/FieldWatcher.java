/*
 * Kinds 0 to 2 act in afterTextChanged: kind 0 passes the new text to a LoginUrlListener, kind 1
 * runs an ActionTask, and kind 2 stores a HomeScreen search query and redraws the current tab.
 * Every other kind acts in onTextChanged instead and updates a MovieBrowserScreen filter.
 * beforeTextChanged is unused by all kinds.
 */
package app.playback2;

import android.text.Editable;
import android.text.TextWatcher;

import app.core.ActionTask;

/**
 * A TextWatcher that hands text changes to one of several targets, chosen by its kind.
 */
public final class FieldWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    /**
     * target must be of the type its kind casts to; a wrong pairing fails with ClassCastException
     * only when the first edit arrives.
     */
    public FieldWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0: {
                String text = editable.toString();
                LoginUrlListener listener = ((LoginUrlListener) this.target);
                listener.accept(text);
                break;
            }
            case 1: {
                ActionTask task = ((ActionTask) this.target);
                task.run();
                break;
            }
            case 2: {
                String text = editable.toString();
                final HomeScreen home = (HomeScreen) this.target;
                home.searchQuery = text;
                int tab = home.selectedTab;
                // Tabs 2 and 4 call refreshContent, tabs 1 and 3 call rebuildContent, and any
                // other tab only keeps the stored query for later use.
                if (tab != 2 && tab != 4) {
                    if (tab == 3 || tab == 1) {
                        home.rebuildContent();
                    }
                } else {
                    home.refreshContent();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
                break;
            // Kinds 0 to 2 do nothing here. Any other kind filters during onTextChanged, so the
            // filter key is set from the CharSequence on every change and the empty message is
            // updated right after.
            default: {
                final MovieBrowserScreen movies = (MovieBrowserScreen) this.target;
                movies.state.filterKey = s.toString();
                movies.updateEmptyMessage();
            }
        }
    }
}
