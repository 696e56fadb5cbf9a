/*
 * Removes the entry's id from accountScreen.services and drops the "last_service" preference if it
 * names this id. It then saves the updated list through the store and reopens the account screen
 * with the login screen.
 */
package app.playback2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.account.AccountScreen;
import app.core.TaggedHelper;

// Dialog click that removes a saved service, forgets it as last service and saves the list.
public final class ServiceRemover implements DialogInterface.OnClickListener {
    public final SavedService entry;
    public final LoginScreen loginScreen;
    public final AccountScreen accountScreen;

    public ServiceRemover(AccountScreen accountScreen, SavedService entry, LoginScreen loginScreen) {
        this.accountScreen = accountScreen;
        this.entry = entry;
        this.loginScreen = loginScreen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TaggedHelper store = accountScreen.store;
        ArrayList services = accountScreen.services;
        String id = entry.id;
        TaggedHelper.removeByKey(id, services);
        SharedPreferences prefs = (SharedPreferences) store.target;
        // The last-service key is removed only when it names this service; a different remembered
        // service stays.
        if (id.equals(prefs.getString("last_service", ""))) {
            prefs.edit().remove("last_service").apply();
        }
        // Saving runs after the in-memory removal, so the stored list no longer contains the
        // entry.
        store.saveServices(services);
        accountScreen.open(this.loginScreen);
    }
}
