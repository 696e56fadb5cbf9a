package app.playback2;

import android.app.Activity;
import android.net.Uri;

import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public final class PlaylistLoadTask implements Runnable {
    public final LoginScreen owner;
    public final String url;
    public final boolean silent;
    public final String playlistName;
    public final boolean offline;
    public final LoadProgress callback;

    public PlaylistLoadTask(LoginScreen owner, String url, boolean silent, String playlistName, boolean offline, LoadProgress callback) {
        this.owner = owner;
        this.url = url;
        this.silent = silent;
        this.playlistName = playlistName;
        this.offline = offline;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String url = this.url;
        boolean silent = this.silent;
        String playlistName = this.playlistName;
        boolean offline = this.offline;
        LoadProgress callback = this.callback;
        LoginScreen owner = this.owner;
        Activity context = owner.activity;
        boolean renderOffline = !offline;
        try {
            List channels = PlaylistLoader.loadPlaylist(context, url, silent, playlistName, renderOffline, offline, callback);
            final List finalChannels = channels;
            context.runOnUiThread(new BackgroundTask(owner, callback, playlistName, url, finalChannels, 1));
        } catch (Exception loadFailed) {
            if (!silent) {
                Pattern localUrlPattern = PlaylistLoader.attributePattern;
                if ("https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                    // A TLS or connection failure anywhere in the cause chain is shown as such; the
                    // playlist is never retried over plain HTTP.
                    Throwable failure = loadFailed;
                    while (failure != null) {
                        if (!(failure instanceof SSLException) && !(failure instanceof CertificateException) && !(failure instanceof ConnectException)) {
                            String message = failure.getMessage();
                            if (message == null) {
                                failure = failure.getCause();
                                continue;
                            }
                            message = message.toLowerCase(Locale.US);
                            if (!(message.contains("ssl") || message.contains("certificate") || message.contains("handshake") || message.contains("chain validation"))) {
                                failure = failure.getCause();
                                continue;
                            }
                        }
                        context.runOnUiThread(new ChannelRunnable(owner, callback, "Could not connect securely to the playlist server.", 0));
                        return;
                    }
                }
            }
            String message = loadFailed.getMessage() == null ? "Could not load this playlist." : loadFailed.getMessage();
            context.runOnUiThread(new ChannelRunnable(owner, callback, message, 0));
        }
    }
}
