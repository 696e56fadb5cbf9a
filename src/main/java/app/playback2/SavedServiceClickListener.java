/*
 * Built once per saved service and action kind. The login and account screens are reached through
 * the settings panel's store binding, so that binding must hold both before a click.
 */
package app.playback2;

import android.app.AlertDialog;
import android.view.View;

import app.account.AccountScreen;
import app.core.ActionBinding;

/**
 * Handles three actions for a saved service: apply its saved credentials, open the login form
 * filled with them (server/user vs M3U URL), and confirm deletion of the saved service.
 */
public final class SavedServiceClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsPanel panel;
    public final SavedService entry;

    public SavedServiceClickListener(SettingsPanel panel, SavedService entry, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                this.panel.store.login.applySavedCredentials(this.entry);
                break;
            }
            case 1: {
                final LoginScreen login = this.panel.store.login;
                // Set before buildLoginLayout, so the layout is built with index 4 already in
                // place.
                login.appState.selectedIndex = 4;
                login.buildLoginLayout();
                // The mode is set before the fields are filled. Focus then goes to the first field
                // of that mode: the M3U URL field or the server field.
                login.setM3uMode(this.entry.isM3u);
                login.fillFields(this.entry);
                (login.m3uMode ? login.m3uField : login.serverField).requestFocus();
                break;
            }
            default: {
                final ActionBinding binding = this.panel.store;
                AccountScreen accounts = binding.account;
                // Nothing is removed on this click. Removal happens only when the Delete button's
                // ServiceRemover runs; Cancel is given a DismissClickListener.
                new AlertDialog.Builder(accounts.activity).setTitle("Delete saved service?").setMessage(this.entry.isM3u ? "Remove this saved M3U playlist from Nova TV?" : "Remove this saved Xtream login from Nova TV?").setNegativeButton("Cancel", new DismissClickListener(2)).setPositiveButton("Delete", new ServiceRemover(accounts, this.entry, binding.login)).show();
            }
        }
    }
}
