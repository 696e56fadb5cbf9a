/*
 * Restyles settings views when they gain or lose focus. Mode 0 redraws the view's rounded
 * background, raised with an accent stroke while focused. Any other mode asks the panel to refresh
 * its tab styles.
 */
package app.playback2;

import android.graphics.Color;
import android.view.View;

public final class SettingsFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final SettingsPanel owner;

    public SettingsFocusListener(SettingsPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public final void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
            case 0:
                int strokeWidth = hasFocus ? 2 : 1;
                int strokeColor = hasFocus ? Palette.accent : Color.rgb(35, 48, 64);
                // The corner radius stays at 14, and only the fill, stroke width and stroke colour
                // change.
                view.setBackground(owner.createRoundedBackground(hasFocus ? Palette.surfaceRaised : Palette.surface, 14, strokeWidth, strokeColor));
                break;
            default: owner.updateTabStyles(); break;
        }
    }
}
