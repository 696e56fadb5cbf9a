package app.playback2;

import android.app.AlertDialog;
import android.view.View;

import app.account.AccountScreen;
import app.core.ActionBinding;
import tv.nova.player.MainActivity;

/**
 * Handles three actions for a saved service: apply its saved credentials, open the login form
 * filled with them (server/user vs M3U URL), and confirm deletion of the saved service.
 */
public final class SavedServiceClickListener implements View.OnClickListener {
    public final int kind;
    public final ChannelSettingsView panel;
    public final AccountRequest entry;

    public SavedServiceClickListener(ChannelSettingsView panel, AccountRequest entry, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.entry = entry;
    }

    @Override
    public final void onClick(View aView) {
        switch (this.kind) {
            case 0: {
                final ChannelSettingsView lThis = this.panel;
                final LoginScreen lActionBinding = (LoginScreen) lThis.store.login;
                AccountRequest lEntry = this.entry;
                lActionBinding.applySavedCredentials(lEntry);
                break;
            }
            case 1: {
                final ChannelSettingsView lStore = this.panel;
                final AccountRequest lEntry = this.entry;
                final LoginScreen lStoreLoginMBinding = (LoginScreen) lStore.store.login;
                // The step is set before the layout is built. M3U mode is set from the entry
                // before filling, so focus lands on the M3U field or the server field to match the
                // entry.
                lStoreLoginMBinding.appState.selectedIndex = 4;
                lStoreLoginMBinding.buildLoginLayout();
                lStoreLoginMBinding.setM3uMode(lEntry.isM3u);
                lStoreLoginMBinding.fillFields(lEntry);
                (lStoreLoginMBinding.m3uMode ? lStoreLoginMBinding.m3uField : lStoreLoginMBinding.serverField).requestFocus();
                break;
            }
            default: {
                final AccountRequest lStore = this.entry;
                final ChannelSettingsView lEntry = this.panel;
                final ActionBinding lStoreLoginMActivity = lEntry.store;
                final LoginScreen lActionBindingLoginM = (LoginScreen) lStoreLoginMActivity.login;
                AccountScreen fragment = (AccountScreen) lStoreLoginMActivity.account;
                fragment.getClass();
                // Cancel only dismisses. The service is removed only through ServiceRemover on
                // Delete. The message depends on whether the entry is an M3U playlist.
                new AlertDialog.Builder((MainActivity) fragment.activity).setTitle("Delete saved service?").setMessage(lStore.isM3u ? "Remove this saved M3U playlist from Nova TV?" : "Remove this saved Xtream login from Nova TV?").setNegativeButton("Cancel", new DismissClickListener(2)).setPositiveButton("Delete", new ServiceRemover(fragment, lStore, lActionBindingLoginM)).show();
            }
        }
    }
}
