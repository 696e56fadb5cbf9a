/*
 * Loads a playlist off the UI thread and reports back on it: a channel list is posted as a
 * BackgroundTask, and a failure becomes a ChannelRunnable carrying a message. For non-silent loads
 * of an https URL the exception's cause chain is searched for a TLS or connection failure, so that
 * a fixed secure-connection message replaces the raw one.
 */
package app.playback2;

import android.app.Activity;
import android.net.Uri;

import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

public final class PlaylistLoadTask implements Runnable {
    public final LoginScreen owner;
    public final String url;
    public final boolean silent;
    public final String serviceUrl;
    public final boolean forceRefresh;
    public final LoadProgress progress;

    public PlaylistLoadTask(LoginScreen owner, String url, boolean silent, String serviceUrl, boolean forceRefresh, LoadProgress progress) {
        this.owner = owner;
        this.url = url;
        this.silent = silent;
        this.serviceUrl = serviceUrl;
        this.forceRefresh = forceRefresh;
        this.progress = progress;
    }

    @Override
    public final void run() {
        Activity context = owner.activity;
        // allowEtag is always the inverse of forceRefresh.
        boolean allowEtag = !forceRefresh;
        try {
            List channels = PlaylistLoader.loadPlaylist(context, url, silent, serviceUrl, allowEtag, forceRefresh, progress);
            context.runOnUiThread(new BackgroundTask(owner, progress, serviceUrl, url, channels, 1));
        } catch (Exception loadFailed) {
            if (!silent) {
                if ("https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                    // A TLS or connection failure anywhere in the cause chain is shown as such; the
                    // playlist is never retried over plain HTTP.
                    Throwable failure = loadFailed;
                    // A link counts as a secure-connection failure when it is an SSLException,
                    // CertificateException or ConnectException, or when its lower-cased message
                    // mentions ssl, certificate, handshake or chain validation; links with no
                    // message are passed over. For example, an IOException wrapping an
                    // SSLHandshakeException matches on the second link.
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
                        context.runOnUiThread(new ChannelRunnable(owner, progress, "Could not connect securely to the playlist server.", 0));
                        return;
                    }
                }
            }
            // Reached for silent loads, plain http URLs and chains with no matching link, so
            // silent loads still report an error here.
            String message = loadFailed.getMessage() == null ? "Could not load this playlist." : loadFailed.getMessage();
            context.runOnUiThread(new ChannelRunnable(owner, progress, message, 0));
        }
    }
}
