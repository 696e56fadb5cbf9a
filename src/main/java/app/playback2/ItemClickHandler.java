package app.playback2;

import android.view.View;
import android.widget.AdapterView;

import app.callback.ScreenHolder;

import java.util.ArrayList;

/**
 * One listener for three lists; type fixes how owner is cast: 0 for a ScreenHolder, 1 for
 * ChannelBrowser2, anything else for SeriesBrowser.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int type;

    public ItemClickHandler(Object o, int t) {
        this.type = t;
        this.owner = o;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int pos, long d) {
        switch (type) {
        case 0:
        {
            ScreenHolder host = (ScreenHolder) owner;
            Channel ch = (Channel) parent.getItemAtPosition(pos);
            ((LiveScreen) host.liveScreen).onChannelClicked(ch);
            return;
        }
        case 1:
        {
            ChannelBrowser2 screen = (ChannelBrowser2) owner;
            screen.selectCategory((String) parent.getItemAtPosition(pos));
            return;
        }
        default:
        {
            SeriesBrowser browser = (SeriesBrowser) owner;
            int level = browser.level;
            ArrayList seasons = browser.seasons;
            ChannelBrowser state = browser.state;
            // level 0 lists the series, level 1 the seasons of one, level 2 the episodes
            if (level == 0) {
                ArrayList series = browser.series;
                // Series and season rows are String arrays holding id then name.
                String id = ((String[]) series.get(pos))[0];
                String name = ((String[]) series.get(pos))[1];
                // Each navigation takes a new id before the load is queued and hands it to the
                // task, tagging which request the result belongs to.
                int requestId = ++browser.requestId;
                browser.level = 1;
                browser.seriesName = name;
                // The old rows are cleared and loading set, then refresh runs before the task is
                // queued, so the new level shows empty while it loads.
                seasons.clear();
                browser.loading = true;
                browser.error = "";
                browser.refresh();
                state.executor.execute(new SeasonsLoadTask(browser, state.serverUrl, state.username, state.password, id, requestId));
            } else {
                ArrayList episodes = browser.episodes;
                if (level == 1) {
                    String id = ((String[]) seasons.get(pos))[0];
                    String name = ((String[]) seasons.get(pos))[1];
                    int requestId = ++browser.requestId;
                    browser.level = 2;
                    browser.seasonName = name;
                    episodes.clear();
                    browser.loading = true;
                    browser.error = "";
                    browser.refresh();
                    state.executor.execute(new EpisodesLoadTask(browser, state.serverUrl, state.username, state.password, id, name, requestId));
                } else {
                    // At level 2 the rows are Channel objects and a click plays the episode.
                    Channel episode = (Channel) episodes.get(pos);
                    browser.controller.play(episode);
                }
            }
            return;
        }
        }
    }
}
