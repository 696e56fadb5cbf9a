/*
 * Runnable with two modes chosen by the constructor. Mode 0 loads the TV guide for a login. It
 * fetches the provider's guide URL and records a status string in the "tv_guide" preferences. It
 * then fills gaps from a custom URL and, if enabled, downloads public country guides for channels
 * that still have no programmes, posting a UI refresh after each useful step. Between steps the
 * guide's current generation is compared with the one this load started with, so a superseded load
 * stops. Mode 1 sets a status TextView's text and colour and can restyle a button.
 */
package app.playback2;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import app.account.AccountScreen;
import app.core.MapUtils;
import okhttp3.HttpUrl;
import app.dispatch.SortComparator;
import tv.nova.player.MainActivity;

public final class GuideLoader implements Runnable {
        /**
         * 0 for a guide load and 1 for a status update. run treats any value other than 0 as the
         * status path.
         */
        public final int mode;
        /**
         * Both modes share these fields with different meanings. In mode 0, view holds the custom
         * URL and list holds the channel snapshot. In mode 1, index holds a text colour and list
         * holds the button.
         */
        public final Object owner;
        public final Object view;
        public final String source;
        public final int index;
        public final Object list;
        public final boolean flag;

        /**
         * Mode 1 constructor: source is the status text, textColor is stored in index, and
         * styleButton controls whether the button is restyled.
         */
        public GuideLoader(AccountScreen owner, TextView view, String source, int textColor, TextView button, boolean styleButton) {
            this.mode = 1;
            this.owner = owner;
            this.view = view;
            this.source = source;
            this.index = textColor;
            this.list = button;
            this.flag = styleButton;
        }

        /**
         * generation is the guide generation when this load started. Later steps stop once it changes.
         */
        public GuideLoader(LoginScreen login, String url, boolean allowSameHostDowngrade, int generation, String customUrl, ArrayList<ChannelInfo> snapshot) {
            this.mode = 0;
            owner = login;
            source = url;
            flag = allowSameHostDowngrade;
            index = generation;
            view = customUrl;
            list = snapshot;
        }

        @Override
        public void run() {
            switch (mode) {
                case 0: {
                    LoginScreen login = (LoginScreen) owner;
                    String url = source;
                    final boolean allowSameHostDowngrade = flag;
                    final int generation = index;
                    final String customUrl = (String) view;
                    ArrayList<ChannelInfo> channels = (ArrayList<ChannelInfo>) list;
                    String providerStatus;
                    // An empty provider URL skips the fetch. The stored status then depends on
                    // provider_enabled, which counts as true when it is unset.
                    if (!url.isEmpty()) {
                        try {
                            login.appState.guide.load(url, allowSameHostDowngrade);
                            Context context = login.activity;
                            HttpUrl parsedUrl = HttpUrl.parse(url);
                            // HttpUrl.parse returns null for a string it cannot parse; the status
                            // then names an empty host, giving "Loaded from .".
                            String host = parsedUrl == null ? "" : parsedUrl.host();
                            String loadedStatus = "Loaded from " + host + ".";
                            context.getApplicationContext().getSharedPreferences("tv_guide", Context.MODE_PRIVATE).edit().putString("provider_status", loadedStatus).apply();
                            MainActivity activity = login.activity;
                            // Views are updated on the UI thread, so the redraw is posted through
                            // runOnUiThread rather than done here.
                            activity.runOnUiThread(new RefreshTask(activity, 0));
                        } catch (Exception e) {
                            String message = e.getMessage();
                            Context context = login.activity;
                            HttpUrl parsedUrl = HttpUrl.parse(url);
                            String host = parsedUrl == null ? "" : parsedUrl.host();
                            // Example: an exception with message "timeout" for host H gives "Could
                            // not load from H: timeout"; a null message ends the status with a
                            // plain period. The run continues after a failure rather than
                            // returning.
                            providerStatus = "Could not load from " + host + (message == null ? "." : ": " + message);
                            context.getApplicationContext().getSharedPreferences("tv_guide", Context.MODE_PRIVATE).edit().putString("provider_status", providerStatus).apply();
                        }
                    } else {
                        Context context = login.activity;
                        providerStatus = IptvUtils.guidePrefs(context).getBoolean("provider_enabled", true) ? "Your provider does not offer a guide link." : "Off.";
                        context.getApplicationContext().getSharedPreferences("tv_guide", Context.MODE_PRIVATE).edit().putString("provider_status", providerStatus).apply();
                    }
                    // A newer load has started; stop here
                    if (login.appState.guide.generation != generation) {
                        return;
                    }
                    // Failures from the custom URL are ignored. The provider status already
                    // written stays, and the run goes on to the public guides.
                    if (!customUrl.isEmpty()) try {
                        ExtraGuides.fillMissing(login.appState.guide, channels, customUrl, generation);
                        MainActivity activity = login.activity;
                        activity.runOnUiThread(new RefreshTask(activity, 0));
                    } catch (Exception ignore) {}
                    // Checked again because the custom fill can take long enough for another load
                    // to begin.
                    if (login.appState.guide.generation != generation) {
                        return;
                    }
                    // Public guides for the countries the channel list is in, when the user enabled them
                    Context context = login.activity;
                    XmltvGuide guide = login.appState.guide;
                    if (context.getApplicationContext().getSharedPreferences("extra_guides", Context.MODE_PRIVATE).getBoolean("enabled", false) && !channels.isEmpty()) {
                        // The check just above passed, so this equals generation here; each
                        // country download below compares against it.
                        final int startGeneration = guide.generation;
                        final Map<String, Integer> tally = new HashMap<>();
                        for (ChannelInfo channelInfo : channels) {
                            String label = channelInfo.name;
                            if (label == null) {
                                label = "";
                            }
                            // The country tag comes from the channel-name prefix. An alias tag
                            // expands to several codes, and only codes present in COUNTRY_FEEDS
                            // are tallied.
                            Matcher matcher = NameUtils.TAG_PREFIX.matcher(label);
                            String tag;
                            if (matcher.find()) {
                                // The captured tag is lowercased with Locale.ROOT, so alias and
                                // feed lookups don't depend on the device language.
                                tag = matcher.group(1).toLowerCase(Locale.ROOT);
                            } else {
                                tag = "";
                            }
                            List<String> tags;
                            if (tag.isEmpty()) {
                                tags = Collections.emptyList();
                            } else {
                                List<String> aliases = (List<String>) NameUtils.LANGUAGE_ALIASES.get(tag);
                                tags = aliases != null ? aliases : Collections.singletonList(tag);
                            }
                            for (String code : tags) {
                                if (ExtraGuides.COUNTRY_FEEDS.containsKey(code)) tally.put(code, MapUtils.countOf(code, tally) + 1);
                            }
                        }
                        ArrayList<Map.Entry<String, Integer>> ordered = new ArrayList<>(tally.entrySet());
                        // The order of this list decides which country feeds are downloaded first,
                        // and so which feed fills a channel first.
                        ordered.sort(new SortComparator(12));
                        Set<String> baseFeeds = new LinkedHashSet<>();
                        for (Map.Entry<String, Integer> entry : ordered) {
                            // Countries with fewer than 20 matching channels are skipped: 19
                            // channels for a country add none of its feeds, while 20 add all of
                            // them. The LinkedHashSet keeps first-seen order and drops a feed
                            // listed under two countries.
                            if (entry.getValue() < 20) continue;
                            Collections.addAll(baseFeeds, ExtraGuides.COUNTRY_FEEDS.get(entry.getKey()));
                        }
                        final ArrayList<String> codes = new ArrayList<>(baseFeeds);
                        // With no qualifying country, this status is written and the run ends
                        // without a refresh.
                        if (codes.isEmpty()) {
                            context.getApplicationContext().getSharedPreferences("extra_guides", Context.MODE_PRIVATE).edit().putString("status", "No country in your channel list has a public guide.").apply();
                            return;
                        }
                        int totalNew = 0;
                        int failed = 0;
                        for (String code : codes) {
                            // Checked before each download, so a newer load stops this loop
                            // between feeds.
                            if (guide.generation != startGeneration) return;
                            // pending is rebuilt each round. Channels filled by an earlier feed
                            // drop out, and once every channel has programmes the loop breaks,
                            // leaving later feeds undownloaded.
                            ArrayList<ChannelInfo> pending = new ArrayList<>();
                            for (ChannelInfo channelInfo : channels)
                                if (guide.programmesFor(guide.epgKey(channelInfo)).isEmpty()) pending.add(channelInfo);
                            if (pending.isEmpty()) break;
                            try {
                                File file = ExtraGuides.download(context, code);
                                try (InputStream in = new FileInputStream(file)) {
                                    int added = guide.loadForChannels(in,
                                        pending, System.currentTimeMillis(),
                                        ExtraGuides.PAST_WINDOW,
                                        ExtraGuides.FUTURE_WINDOW, startGeneration);
                                    // added is the count loadForChannels returns; a refresh is
                                    // posted only when it is above zero.
                                    totalNew += added;
                                    if (added > 0) login.activity.runOnUiThread(new RefreshTask(login.activity, 0));
                                }
                            } catch (Exception e) { failed++; }
                        }
                        // Example: 37 channels from 2 feeds with 1 failure gives "37 channels got
                        // a guide from 2 public guides (1 could not load)." codes.size() counts
                        // every selected feed, including those skipped by the early break.
                        final String status = totalNew + " channels got a guide from " + codes.size() + " public guide" + (codes.size() == 1 ? "" : "s") + (failed > 0 ? " (" + failed + " could not load)" : "") + ".";
                        context.getApplicationContext().getSharedPreferences("extra_guides", Context.MODE_PRIVATE).edit().putString("status", status).apply();
                    }
                    return;
                }
                default: {
                    AccountScreen screen = (AccountScreen) owner;
                    TextView statusView = (TextView) view;
                    // A view with no parent is no longer in a layout, so a late update after its
                    // screen is gone changes nothing.
                    if (statusView.getParent() != null) {
                        statusView.setText(source);
                        statusView.setTextColor(index);
                        TextView button = (TextView) list;
                        // The button is restyled only when the flag was set; otherwise its look is
                        // left as it is.
                        if (flag) {
                            MainActivity activity = screen.activity;
                            IptvUtils.styleButton(activity, button);
                        }
                    }
                }
            }
        }
    }
