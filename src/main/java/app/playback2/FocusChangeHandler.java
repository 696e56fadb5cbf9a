/*
 * One focus listener class serves four screens: mode picks the behaviour and target holds the
 * screen it acts on. Mode 0 restyles a login screen's two tabs, mode 1 restyles a license button
 * and scales it, and mode 2 swaps a channel row's background. Every other mode gives a movie card
 * a background, raised elevation and a scale animation, and removes all three when focus leaves.
 */
package app.playback2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import tv.nova.player.MainActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final Object target;
    public final int mode;

    public FocusChangeHandler(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Each branch casts target to one screen type, so target must match mode. A mismatched
        // pair throws ClassCastException on the first focus change.
        switch (mode) {
            case 0: {
                LoginScreen loginScreen = (LoginScreen) target;
                // Both calls take their flag from m3uMode alone and ignore hasFocus, so the two
                // tabs always get opposite flags whichever one gained or lost focus.
                loginScreen.styleTab(loginScreen.xtreamTab, !loginScreen.m3uMode);
                loginScreen.styleTab(loginScreen.m3uTab, loginScreen.m3uMode);
                break;
            }
            case 1: {
                LicenseScreen licenseScreen = (LicenseScreen) target;
                licenseScreen.styleButton((TextView) view);
                view.animate().scaleX(hasFocus ? 1.02F : 1.0F).scaleY(hasFocus ? 1.02F : 1.0F).setDuration(120L).start();
                break;
            }
            case 2: {
                LiveChannelScreen screen = (LiveChannelScreen) target;
                GradientDrawable focusDrawable = null;
                if (hasFocus) {
                    focusDrawable = IptvUtils.roundedBackground(
                            Color.argb(80, 100, 229, 203),
                            IptvUtils.dpToPx(screen.activity, 20.0F),
                            IptvUtils.dpToPx(screen.activity, 2.0F),
                            Palette.accent
                    );
                }
                // Passing null when focus is lost removes the background entirely; any background
                // the row had before first gaining focus is not restored.
                view.setBackground(focusDrawable);
                break;
            }
            default: {
                MovieBrowserScreen movieScreen = (MovieBrowserScreen) target;
                MainActivity activity = movieScreen.activity;
                GradientDrawable focusDrawable = hasFocus ? IptvUtils.roundedBackground(
                        Color.rgb(20, 40, 50),
                        IptvUtils.dpToPx(activity, 14.0F),
                        IptvUtils.dpToPx(activity, 3.0F),
                        Palette.accent
                ) : null;
                view.setBackground(focusDrawable);
                // Elevation rises by 8 dp only while focused, so the card draws above its
                // neighbours while it is scaled up to 1.05.
                view.setTranslationZ(hasFocus ? IptvUtils.dpToPx(activity, 8.0F) : 0.0F);
                view.animate().scaleX(hasFocus ? 1.05F : 1.0F).scaleY(hasFocus ? 1.05F : 1.0F).setDuration(140L).start();
                break;
            }
        }
    }
}
