/*
 * Handles list-row clicks for three screens; type decides how owner is cast and what a row means.
 * Type 0 plays the clicked ChannelInfo through the catalog's controller. Type 1 passes the clicked
 * category string to LiveChannelScreen.selectCategory. Any other type drives a three-level
 * drill-down in ListScreen. Each drill-down step changes the browser's level, its title text and
 * its list, renders at once with loading set, and then starts a background loader on the shared
 * I/O executor.
 */
package app.playback2;

import android.view.View;
import android.widget.AdapterView;

import app.callback.CatalogScreen;

import java.util.ArrayList;

/**
 * One listener for three lists; type fixes how owner is cast: 0 for a CatalogScreen, 1 for
 * LiveChannelScreen, anything else for ListScreen.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int type;

    public ItemClickHandler(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long rowId) {
        switch (type) {
        case 0:
        {
            CatalogScreen host = (CatalogScreen) owner;
            // Rows here are ChannelInfo, and host.controller must be a PlayerHost or the cast
            // throws ClassCastException.
            ChannelInfo channel = (ChannelInfo) parent.getItemAtPosition(position);
            ((PlayerHost) host.controller).play(channel);
            return;
        }
        case 1:
        {
            LiveChannelScreen screen = (LiveChannelScreen) owner;
            screen.selectCategory((String) parent.getItemAtPosition(position));
            return;
        }
        default:
        {
            ListScreen browser = (ListScreen) owner;
            int level = browser.level;
            ArrayList seriesList = browser.seriesList;
            AppState state = browser.state;
            // level 0 lists the categories, level 1 the series of one, level 2 the episodes
            if (level == 0) {
                ArrayList categories = browser.categories;
                // Category and series rows are String arrays holding id then name.
                String id = ((String[]) categories.get(position))[0];
                String name = ((String[]) categories.get(position))[1];
                // revision is incremented before loading starts, and the new value goes to the
                // loader as its request id.
                int requestId = ++browser.revision;
                browser.level = 1;
                browser.subtitle = name;
                // The old series list is cleared and render runs before the loader starts. Until
                // results arrive, the screen shows an empty, loading level 1 under the category
                // name.
                seriesList.clear();
                browser.loading = true;
                browser.status = "";
                browser.render();
                state.ioExecutor.execute(new SeriesListLoader(browser, state.server, state.username, state.password, id, requestId));
            } else {
                ArrayList episodes = browser.episodes;
                if (level == 1) {
                    String id = ((String[]) seriesList.get(position))[0];
                    String name = ((String[]) seriesList.get(position))[1];
                    int requestId = ++browser.revision;
                    browser.level = 2;
                    browser.title = name;
                    episodes.clear();
                    browser.loading = true;
                    browser.status = "";
                    browser.render();
                    // The same steps one level down: the episode list is cleared first, and the
                    // loader also receives the series name.
                    state.ioExecutor.execute(new EpisodeLoader(browser, state.server, state.username, state.password, id, name, requestId));
                } else {
                    // At level 2 the rows are ChannelInfo objects and a click plays the episode
                    // full screen.
                    ChannelInfo episode = (ChannelInfo) episodes.get(position);
                    browser.host.playFullscreen(episode);
                }
            }
            return;
        }
        }
    }
}
