/*
 * Click handler that sets the owning login screen's M3U mode to the value fixed when the listener
 * was built.
 */
package app.playback2;

import android.view.View;

public final class FlagClickListener implements View.OnClickListener {
    public final LoginScreen owner;
    public final boolean m3uMode;

    public FlagClickListener(LoginScreen owner, boolean m3uMode) {
        this.owner = owner;
        this.m3uMode = m3uMode;
    }

    @Override
    public final void onClick(View v) {
        owner.setM3uMode(m3uMode);
    }
}
