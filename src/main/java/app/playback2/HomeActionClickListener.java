/*
 * Handles one home-screen button per listener, with the action code fixed at construction choosing
 * the response. Actions 0 and 1 save a player choice and rebuild the home content; 1 falls back to
 * the store page when VLC is missing. Action 3 toggles the search box, 5 opens a licence-code
 * dialog, and 6 cancels any queued refresh before showing the menu. The listener keeps no state of
 * its own and reads or changes fields on the owning HomeScreen.
 */
package app.playback2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import app.account.AccountScreen;
import tv.nova.player.MainActivity;

public final class HomeActionClickListener implements View.OnClickListener {
    public final int action;
    public final HomeScreen owner;

    public HomeActionClickListener(HomeScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Codes 0 to 6 each have a case; any other value, such as 7 or -1, falls to the default
        // branch and shows the changes dialog.
        switch (action) {
            case 0:
                IptvUtils.savePlayerChoice(owner.activity, 0);
                owner.rebuildContent();
                return;
            case 1: {
                MainActivity activity = owner.activity;
                // Player 1 is only saved when VLC is installed; otherwise the store page opens and
                // the previous choice stays in place.
                if (!IptvUtils.isVlcInstalled(activity)) {
                    owner.openVlcInStore();
                    return;
                }
                IptvUtils.savePlayerChoice(activity, 1);
                owner.rebuildContent();
                return;
            }
            case 2:
                owner.openVlcInStore();
                return;
            case 3: {
                // searchVisible makes this button a toggle: the first click opens search and sets
                // it, the next one goes through hideSearch.
                if (owner.searchVisible) {
                    // Toggle off: search was already open, close it.
                    owner.hideSearch();
                    return;
                }
                owner.searchVisible = true;
                int tab = owner.selectedTab;
                // Search stays on the current tab only for tabs 1 to 4; from any other tab, for
                // example 0 or 5, it first switches to tab 2.
                if (tab != 2 && tab != 4 && tab != 3 && tab != 1) {
                    owner.showTab(2);
                }
                owner.searchBox.setVisibility(View.VISIBLE);
                owner.searchBox.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) owner.activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, so the keyboard is requested only when the
                // service exists; SHOW_IMPLICIT leaves the final decision to the system.
                if (keyboard != null) keyboard.showSoftInput(owner.searchBox, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            case 4:
                owner.showTab(5);
                return;
            case 5: {
                // The runner is built before the dialog and handed to ActivationClickListener
                // along with the field, button, hint and dialog.
                final MoviesLoadRunner activate = new MoviesLoadRunner(owner, 1);
                final MainActivity context = owner.activity;
                final EditText input = IptvUtils.createFormField(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, context, "XXXX-XXXX-XXXX");
                ExecutorService executor = LicenseInfo.networkExecutor;
                // The watcher rewrites typed text into groups of four separated by dashes, upper
                // case, at most 12 characters.
                input.addTextChangedListener(new LicenseTextWatcher(input));
                final TextView hint = IptvUtils.createTextView(
                        context,
                        "The new code replaces the current license on this device.", 13, Palette.textSecondary, false);
                LinearLayout body = new LinearLayout(context);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPaddingRelative(IptvUtils.dpToPx(context, 20), IptvUtils.dpToPx(context, 8), IptvUtils.dpToPx(context, 20), 0);
                body.addView(input);
                LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hintParams.topMargin = IptvUtils.dpToPx(context, 8);
                body.addView(hint, hintParams);

                // The positive button is given a null listener here and its real listener is set
                // below. With a listener attached through getButton after show(), a click no
                // longer dismisses the dialog by default.
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Enter license code").setView(body)
                        .setPositiveButton("ACTIVATE", null).setNegativeButton("CANCEL", null).show();
                // getButton only returns the button once show() has created the dialog, so this
                // line must follow the builder chain.
                final Button activateButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                activateButton.setOnClickListener(new ActivationClickListener(
                        input, activateButton, hint, context, dialog, activate));
                return;
            }
            case 6:
                // Clearing rebuildPending and removing refreshTask from the main handler before
                // showMenu keeps a queued refresh from running after the menu opens.
                owner.rebuildPending = false;
                owner.state.mainHandler.removeCallbacks(owner.refreshTask);
                owner.activity.showMenu();
                return;
            default: {
                AccountScreen menu = owner.activity.accountScreen;
                // The dialog uses the account screen's activity as its context and closes through
                // its single OK button.
                new AlertDialog.Builder(menu.activity)
                        .setTitle("What's new in v1.1.14")
                        .setMessage(
                                "Channels: channel logo tiles are removed; channel names remain\n"
                                        + "Settings: choose from ten theme packs\n"
                                        + "• Movie posters and channel logos load on slower connections\n"
                                        + "• Channels: the open category at the top; tap it for every category or All channels\n"
                                        + "• Category chips loop around and use Title Case (Golf, not GOLF)\n"
                                        + "• New tab and search icons that look the same on every phone\n"
                                        + "• Channel rows no longer repeat the category name\n"
                                        + "• Movie posters load faster and more reliably\n"
                                        + "• More channel logos: the TV guide's logo when the channel has none\n"
                                        + "• History tab: the movies you watched; carry on where you stopped\n"
                                        + "• Tabs: Channels, Movies, Favorites, History, Settings\n"
                                        + "• Channels shows only your provider's own categories\n"
                                        + "• Channel logos instead of letters\n"
                                        + "• TV guide: your provider's guide by default\n"
                                        + "• Movies: Hollywood and English categories first\n"
                                        + "• Settings > License: enter a new license code at any time\n"
                                        + "• A phone call or unplugged headphones now pause Nova\n"
                                        + "• Shorter category names: UK instead of UNITED KINGDOM")
                        .setPositiveButton("OK", null).show();
                return;
            }
        }
    }
}
