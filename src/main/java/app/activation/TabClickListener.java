package app.activation;

import android.view.View;

import app.playback2.SettingsPanel;
import app.playback2.HomeScreen;

/**
 * A tab tap. Kind 1 is a tab of the home screen's bottom bar and switches the home screen to it;
 * kind 0 is a tab of the settings panel's tab column and shows that tab's page.
 */
public final class TabClickListener implements View.OnClickListener {
    public final int tab;
    public final int kind;
    public final Object owner;

    public TabClickListener(int tab, int kind, Object owner) {
        this.tab = tab;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                SettingsPanel panel = (SettingsPanel) this.owner;
                panel.selectedTabIndex = this.tab;
                panel.rebuildPage();
                panel.updateTabStyles();
                return;
            }
            default:
                ((HomeScreen) this.owner).showTab(this.tab);
        }
    }
}
