/*
 * Loads the account's series categories on a background thread and reports them to the owner on
 * the UI thread as a PageUpdateTask with kind 2. Each kept category becomes a two-element String
 * array holding the id, then the trimmed name. An empty message marks success. An empty result and
 * a thrown exception each get their own message.
 */
package app.playback2;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SeriesCategoryLoader implements Runnable {
    public final ListScreen owner;
    public final String server;
    public final String username;
    public final String password;
    public final int requestId;

    public SeriesCategoryLoader(ListScreen owner, String server, String username, String password, int requestId) {
        this.owner = owner;
        this.server = server;
        this.username = username;
        this.password = password;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        Activity activity = owner.activity;
        ArrayList list = new ArrayList();
        String message;
        try {
            // Unlike the other loaders, this call also takes the activity. A failure here leaves
            // the list empty.
            JSONArray categories = IptvUtils.loadCategoryArray(activity, server, username, password, "get_series_categories");
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category != null) {
                    String categoryId = category.optString("category_id", "");
                    String categoryName = category.optString("category_name", "").trim();
                    // Categories with a missing id or a blank name are skipped. Example:
                    // {"category_id":"7","category_name":"  "} trims to an empty name and is
                    // dropped.
                    if (!categoryId.isEmpty() && !categoryName.isEmpty()) {
                        list.add(new String[]{categoryId, categoryName});
                    }
                }
            }

            message = list.isEmpty() ? "No series categories were returned for this account." : "";
        } catch (Exception error) {
            Log.w("NovaSeries", "Could not load series categories", error);
            message = "Could not load series. Check your connection and try again.";
        }

        // Uses the activity captured at the start of run, not a fresh read of owner.activity.
        activity.runOnUiThread(new PageUpdateTask(owner, requestId, list, message, 2));
    }
}
