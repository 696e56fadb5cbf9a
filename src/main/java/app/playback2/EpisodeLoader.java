/*
 * Fetches one series' details from the server on a background thread and flattens its episodes
 * into a list of playable ChannelInfo entries. The response's "episodes" value may be an object
 * keyed by season or a plain array of seasons. Both paths fill two parallel lists, seasons and
 * seasonNumbers, whose indexes must stay aligned. Each episode with an id becomes an entry with a
 * label, a stream URL, a cache key and an image. After the try/catch, the list and a status
 * message go to the owner on the UI thread through PageUpdateTask with kind 0, tagged with
 * requestId.
 */
package app.playback2;

import android.net.Uri;
import android.util.Log;

import app.core.TaggedHelper;
import app.dispatch.SortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpisodeLoader implements Runnable {
    public final ListScreen owner;
    public final String server;
    public final String username;
    public final String password;
    public final String seriesId;
    public final String seriesName;
    /**
     * Carried unchanged into the PageUpdateTask built at the end of run.
     */
    public final int requestId;

    public EpisodeLoader(ListScreen owner, String server, String username, String password, String seriesId, String seriesName, int requestId) {
        this.owner = owner;
        this.server = server;
        this.username = username;
        this.password = password;
        this.seriesId = seriesId;
        this.seriesName = seriesName;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        ArrayList list = new ArrayList();
        String message;
        try {
            // Any exception here or while parsing is caught below, which leaves the list empty and
            // sets the retry message.
            String json = IptvUtils.fetchText(server, username, password, "get_series_info", "series_id:" + seriesId);
            // opt returns null when the key is missing, so neither branch runs and the result is
            // the "No episodes" message with an empty list.
            Object episodes = new JSONObject(json).opt("episodes");
            ArrayList seasons = new ArrayList();
            ArrayList seasonNumbers = new ArrayList();
            if (episodes instanceof JSONObject) {
                // Seasons keyed by number; keys that are not numbers get the next position.
                JSONObject bySeason = (JSONObject)episodes;
                ArrayList keys = new ArrayList();
                Iterator<String> keyIterator = bySeason.keys();
                while (keyIterator.hasNext()) {
                    keys.add(keyIterator.next());
                }

                // Sorted with SortComparator(19) before numbering, so the fallback positions for
                // non-numeric keys depend on this order.
                Collections.sort(keys, new SortComparator(19));
                Iterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = (String)iterator.next();
                    JSONArray season = bySeason.optJSONArray(key);
                    // A skipped key does not count as a position. Example: if the sorted keys are
                    // "3" then "extra", "extra" gets number 2 because one season is already
                    // stored.
                    if (season == null) {
                        continue;
                    }

                    int seasonNumber;
                    try {
                        seasonNumber = Integer.parseInt(key);
                    } catch (Exception notNumber) {
                        seasonNumber = seasons.size() + 1;
                    }

                    seasons.add(season);
                    seasonNumbers.add(Integer.valueOf(seasonNumber));
                }
            } else if (episodes instanceof JSONArray) {
                JSONArray seasonArray = (JSONArray)episodes;
                // In array form the season number is index + 1, and null entries still use up an
                // index. Example: [[..], null, [..]] yields seasons 1 and 3.
                for (int index = 0; index < seasonArray.length(); index++) {
                    JSONArray season = seasonArray.optJSONArray(index);
                    if (season != null) {
                        seasons.add(season);
                        seasonNumbers.add(Integer.valueOf(index + 1));
                    }
                }
            }

            // Only username and password are URI-encoded; server is used as given. Each stream URL
            // is this base plus the episode id, a dot and the extension.
            String baseUrl = server + "/series/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
            // One cache key per account, which each episode extends with ":series:" and its id.
            String cacheKey = TaggedHelper.buildCacheKey(server, username);
            for (int seasonIndex = 0; seasonIndex < seasons.size(); seasonIndex++) {
                JSONArray season = (JSONArray)seasons.get(seasonIndex);
                for (int episodeIndex = 0; episodeIndex < season.length(); episodeIndex++) {
                    JSONObject episode = season.optJSONObject(episodeIndex);
                    if (episode != null) {
                        String episodeId = episode.optString("id", "");
                        // Episodes without an id are dropped, because the URL and the cache key
                        // both need it.
                        if (!episodeId.isEmpty()) {
                            String extension = episode.optString("container_extension", "mp4");
                            // A present but empty extension also falls back to mp4, a case the
                            // optString default does not cover.
                            if (extension.isEmpty()) {
                                extension = "mp4";
                            }

                            // When episode_num is missing, the 1-based position within the season
                            // is used.
                            int episodeNumber = episode.optInt("episode_num", episodeIndex + 1);
                            String title = episode.optString("title", "").trim();
                            if (title.isEmpty()) {
                                title = "Episode " + episodeNumber;
                            }

                            // Example: season 2, episode 7, title "Pilot" gives "S02  E07
                            // Pilot". %02d only pads, so episode 123 stays "E123".
                            String label = String.format(Locale.US, "S%02d  E%02d   %s", seasonNumbers.get(seasonIndex), Integer.valueOf(episodeNumber), title);
                            JSONObject info = episode.optJSONObject("info");
                            String image;
                            if (info == null) {
                                image = "";
                            } else {
                                image = info.optString("movie_image", "");
                            }

                            // replaceAll collapses each run of two or more whitespace characters,
                            // so the example becomes "S02 E07 Pilot". This also applies to
                            // whitespace inside the title. The display name is prefixed with
                            // seriesName and " · ".
                            list.add(new ChannelInfo(seriesName + " · " + label.replaceAll("\\s{2,}", " "), baseUrl + episodeId + "." + extension, cacheKey + ":series:" + episodeId, image, seriesName));
                        }
                    }
                }
            }

            // An empty message marks success. An empty result without an exception gets its own
            // message, distinct from the failure text.
            message = list.isEmpty() ? "No episodes were returned for this series." : "";
        } catch (Exception error) {
            Log.w("NovaSeries", "Could not load series episodes", error);
            message = "Could not load episodes. Try again.";
        }

        PageUpdateTask update = new PageUpdateTask(owner, requestId, list, message, 0);
        owner.activity.runOnUiThread(update);
    }
}
