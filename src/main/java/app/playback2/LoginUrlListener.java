/*
 * Fills the login form from a pasted Xtream get.php URL. The URL must carry a scheme, a host and
 * non-empty username and password parameters. The server field is set to scheme plus authority,
 * the credentials are copied, and M3U mode is switched off. Any other input leaves the form
 * unchanged.
 */
package app.playback2;

import android.net.Uri;

import java.util.Locale;
import java.util.function.Consumer;

import app.core.TaggedHelper;
import tv.nova.player.MainActivity;

/**
 * Fills the Xtream login fields from a pasted {@code get.php} URL that carries
 * {@code username} and {@code password} query parameters.
 */
public final class LoginUrlListener implements Consumer {
    public final TaggedHelper holder;

    public LoginUrlListener(TaggedHelper holder) {
        this.holder = holder;
    }

    @Override public final void accept(Object value) {
        // The host screen is read through a cast of holder.target before any input is checked.
        LoginScreen host = ((MainActivity) holder.target).loginScreen;
        String rawUrl = (String) value;
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return;
        }
        // Undo backslash-escaped colons and slashes.
        String cleaned = rawUrl.trim().replace("\\:", ":").replace("\\/", "/");
        try {
            Uri parsed = Uri.parse(cleaned);
            String path = parsed.getPath();
            if (path == null || !path.toLowerCase(Locale.ROOT).endsWith("get.php")
                    || parsed.getScheme() == null || parsed.getAuthority() == null) {
                return;
            }
            String pastedUser = parsed.getQueryParameter("username");
            if (pastedUser == null) {
                pastedUser = "";
            }
            String pastedPass = parsed.getQueryParameter("password");
            if (pastedPass == null) {
                pastedPass = "";
            }
            if (pastedUser.isEmpty() || pastedPass.isEmpty()) {
                return;
            }
            host.serverField.setText(parsed.getScheme() + "://" + parsed.getAuthority());
            host.usernameField.setText(pastedUser);
            host.passwordField.setText(pastedPass);
            // The query string is dropped from the server field, so any extra parameters are
            // discarded.
            host.setM3uMode(false);
            host.setStatus("Xtream login detected. Review the details and connect.", false);
        } catch (Exception ignored) {
            // Input that cannot be parsed leaves the fields unchanged.
        }
    }
}
