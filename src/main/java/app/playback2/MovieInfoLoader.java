/*
 * Fetches a movie's detail record and hands it to the UI thread. run derives the vod id from the
 * stream URL and requests get_vod_info with the given host and credentials. It then posts an
 * ActionTask of kind 9 carrying the screen, movie, info object and callback. The post happens
 * after the try block, so it also runs when the request fails.
 */
package app.playback2;

import app.core.ActionTask;

public final class MovieInfoLoader implements Runnable {

    public final MovieBrowserScreen screen;
    public final String host;
    public final String username;
    public final String password;
    public final ChannelInfo movie;
    public final Runnable callback;

    public MovieInfoLoader(MovieBrowserScreen screen, String host, String username, String password,
                    ChannelInfo movie, Runnable callback) {
        this.screen = screen;
        this.host = host;
        this.username = username;
        this.password = password;
        this.movie = movie;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Starts as an empty object, so a failure, or a response with no "info" object, still
        // posts an empty JSONObject.
        org.json.JSONObject info = new org.json.JSONObject();
        try {
            // The vod id is the last path segment of the stream URL, without its extension.
            String vodId = movie.url;
            int slash = vodId.lastIndexOf('/');
            if (slash >= 0) {
                vodId = vodId.substring(slash + 1);
            }
            int dot = vodId.lastIndexOf('.');
            // The check is dot > 0 rather than >= 0, so a segment that starts with a dot keeps it
            // whole. Example: a URL ending in "/1234.mkv" gives "1234", and a segment with no dot
            // is left unchanged.
            if (dot > 0) {
                vodId = vodId.substring(0, dot);
            }
            String body = IptvUtils.fetchText(
                    host, username, password, "get_vod_info", "vod_id:" + vodId);
            org.json.JSONObject root = new org.json.JSONObject(body);
            // Use the "info" object when the response has one.
            org.json.JSONObject node = root.optJSONObject("info");
            if (node != null) info = node;
        } catch (Exception e) {
            android.util.Log.w("NovaMovies", "Could not load movie details", e);
        }
        screen.activity.runOnUiThread(
                new ActionTask(screen, movie, info, callback, 9));
    }
}
