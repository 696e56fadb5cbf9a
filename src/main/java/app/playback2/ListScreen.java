/*
 * Holds the state of a three-level series browser (categories, series, episodes) and rebuilds the
 * whole screen from that state in render. PageUpdateTask fills categories, seriesList or episodes,
 * clears loading, sets status and calls render. The revision field lets it drop results that
 * arrive for an older request. render sets the page index, releases the player, builds the header,
 * pane title, list and status overlay, and then replaces the activity's content view.
 */
package app.playback2;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.nova.player.MainActivity;

// TV series pane. level: 0 categories, 1 series, 2 episodes.
public final class ListScreen {
    public final MainActivity activity;
    public final AppState state;
    public final PlayerHost host;

    public int level = 0;
    public int revision = 0;          // results for another revision are dropped
    public boolean loading = false;
    public String status = "";
    public String title = "";         // header on the episode level
    public String subtitle = "";      // header on the series level

    public final ArrayList categories = new ArrayList();   // String[], name at index 1
    public final ArrayList seriesList = new ArrayList();   // String[], name at index 1, extra at index 2
    public final ArrayList episodes = new ArrayList();     // ChannelInfo

    public ListScreen(MainActivity activity, AppState state, PlayerHost host) {
        this.activity = activity;
        this.state = state;
        this.host = host;
    }

    /** Builds the level header, status text and ListView. */
    public final void render() {
        // The player is released and state.playerView cleared before the content view is swapped,
        // so playback does not continue behind this screen.
        state.pageIndex = 3;
        host.releasePlayer();
        state.playerView = null;
        ViewGroup panel = IptvUtils.createScreenLayout(activity);
        panel.addView(IptvUtils.createHeader(activity, state, "TV SERIES"));

        int level = this.level;
        String paneTitle;
        if (level == 0) {
            paneTitle = "TV series categories";
        } else {
            // Level 1 shows subtitle, and level 2 or any higher value shows title.
            paneTitle = level == 1 ? this.subtitle : this.title;
        }
        TextView header = IptvUtils.createTextView(activity, paneTitle, 23, Palette.textPrimary, true);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, IptvUtils.dpToPx(activity, 54f));
        headerParams.topMargin = IptvUtils.dpToPx(activity, 10f);
        panel.addView(header, headerParams);

        ArrayList items = new ArrayList();
        if (level == 0) {
            // Each category array must have at least two entries and each series array at least
            // three, or the index reads throw.
            for (String[] category : (ArrayList<String[]>) categories) items.add(category[1]);
        } else if (level == 1) {
            for (String[] series : (ArrayList<String[]>) seriesList) {
                // For example, {…, "Show", "2019"} becomes "Show  (2019)", while an empty extra
                // leaves just "Show".
                items.add(series[2].isEmpty() ? series[1] : series[1] + "  (" + series[2] + ")");
            }
        } else {
            for (ChannelInfo episode : (ArrayList<ChannelInfo>) episodes) {
                String name = episode.name;
                // Drops a prefix of title length plus 3 from each episode name. With title "Show",
                // "Show - S01E02" is cut at 7 and leaves "S01E02". Math.min keeps substring in
                // range, so a name shorter than the cut becomes empty.
                int cut = Math.min(name.length(), this.title.length() + 3);
                items.add(name.substring(cut));
            }
        }

        FrameLayout listSlot = new FrameLayout(activity);
        ListView listView = new ListView(activity);
        listView.setDivider(null);
        listView.setDividerHeight(IptvUtils.dpToPx(activity, 7f));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(android.R.color.transparent);
        listView.setAdapter(new ItemListAdapter(this, activity, items, 2));
        IptvUtils.styleListView(listView);
        listView.setOnItemClickListener(new ItemClickHandler(this, 2));
        listSlot.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loading text overrides any status. An empty text hides the overlay so the list beneath
        // it in the FrameLayout stays visible.
        String statusText = this.loading ? "Loading…" : this.status;
        TextView statusView = IptvUtils.createTextView(activity, statusText, 17, Palette.textSecondary, false);
        statusView.setGravity(Gravity.CENTER);
        statusView.setVisibility(statusText.isEmpty() ? View.GONE : View.VISIBLE);
        listSlot.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        panel.addView(listSlot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(panel);
        // Focus is requested after setContentView so D-pad navigation starts on the list.
        listView.requestFocus();
    }
}
