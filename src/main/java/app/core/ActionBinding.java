package app.core;

import app.account.AccountScreen;
import app.playback2.LoginScreen;

/**
 * What the settings panel's actions work on: the saved-services controller and the login
 * screen it was opened from.
 */
public final class ActionBinding {
    public final AccountScreen account;
    public final LoginScreen login;

    public ActionBinding(AccountScreen account, LoginScreen login) {
        this.account = account;
        this.login = login;
    }
}
