/*
 * Click handler whose action code picks the target: 0 opens the sports events view on the owner's
 * activity, and any other value sets the account's selectedIndex to 4 and rebuilds the login
 * layout.
 */
package app.playback2;

import android.view.View;

import app.core.ActionBinding;

public final class AddServiceClickListener implements View.OnClickListener {
    public final SettingsPanel owner;
    public final int action;
    public AddServiceClickListener(SettingsPanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }
    @Override public final void onClick(View v) {
        switch (action) {
            case 0:
                owner.activity.showSportsEvents();
                break;
            default:
                ActionBinding store = owner.store;
                AppState state = store.account.appState;
                state.selectedIndex = 4;
                store.login.buildLoginLayout();
                break;
        }
    }
}
