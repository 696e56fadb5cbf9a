/*
 * Builds and runs a player screen that replaces the activity's whole content, while PlayerHost
 * does the actual playback. setStreamAndPlay is the entry point: it records the channel and its
 * sibling list, creates the PlayerView once with gesture handling, publishes it in AppState, lays
 * out the screen and then starts playback. rebuildLayout picks one of two layouts. Landscape or
 * compact mode gets video only; portrait gets a header, a 16:9 video area and a list of
 * alternative feeds or guide entries. It can be rerun because it first detaches the shared
 * PlayerView from its old parent. close reverses this and shows the home screen's selected tab
 * again.
 */
package app.playback2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import tv.nova.player.MainActivity;

public final class PlayerOverlay {
    public final MainActivity activity;

    public final AppState appState;
    public final PlayerHost streamManager;

    /**
     * Created once in setStreamAndPlay and reused across every rebuild and stream switch. close
     * only unbinds its player and keeps the view object.
     */
    public PlayerView playerView;
    /**
     * Set by setStreamAndPlay and cleared by close; rebuildLayout returns at once while it is
     * false.
     */
    public boolean isActive;
    /**
     * When true, rebuildLayout uses the video-only layout even in portrait, adds no status label
     * and shows the player controller once the content is set.
     */
    public boolean isCompact;
    public boolean landscapeLocked;
    public float volumeRemainder;
    /**
     * Feed currently playing; rebuildLayout compares row keys against it to mark the active feed.
     */
    public ChannelInfo stream;
    /**
     * Channels searched for alternative feeds. It is never null after setStreamAndPlay, because a
     * null argument becomes an empty list.
     */
    public List streams = new ArrayList();

    /**
     * Optional; when set, close returns to its selected tab.
     */
    public HomeScreen homeScreen;

    /**
     * Points at the label created by the most recent addStatusView call, and is null until the
     * first one.
     */
    public TextView statusView;
    /**
     * Posted with a delay by showMessage on the shared main handler. It stays one instance so
     * removeCallbacks can cancel a pending run.
     */
    public final DeferredAction hideStatusTask = new DeferredAction(this, 10);

    public PlayerOverlay(MainActivity activity, AppState appState, PlayerHost streamManager) {
        this.activity = activity;
        this.appState = appState;
        this.streamManager = streamManager;
    }

    /**
     * Adds a centred, pill-shaped label to the given video container and makes it the target of
     * showMessage. It is called on every non-compact rebuild, so a new label is created each time.
     */
    public final void addStatusView(FrameLayout videoContainer) {
        statusView = ThemeUtils.createTextView(activity, "", 18.0F, ThemeUtils.text, true);
        statusView.setPadding(
                ThemeUtils.dp(activity, 18.0F),
                ThemeUtils.dp(activity, 10.0F),
                ThemeUtils.dp(activity, 18.0F),
                ThemeUtils.dp(activity, 10.0F)
        );
        statusView.setBackground(ThemeUtils.createRoundedBackground(-1291845632, 999.0F, 0, activity));
        // Hidden until showMessage makes it visible.
        statusView.setVisibility(View.GONE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        videoContainer.addView(statusView, params);
    }

    /**
     * Tears down the session and leaves playerView in place for the next setStreamAndPlay call.
     */
    public final void close() {
        isActive = false;
        landscapeLocked = false;

        // savePosition runs before releasePlayer, so it is called while the host has not yet
        // released its player.
        streamManager.savePosition();

        streamManager.releasePlayer();
        if (playerView != null) {
            // Unbinds the released player from the view; the null check covers close being called
            // before any view was created.
            playerView.setPlayer(null);
        }
        appState.playerView = null;
        appState.currentChannel = null;

        // Restores free rotation and visible system bars, undoing the immersive flags
        // rebuildLayout may have set for full screen.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (homeScreen != null) {
            homeScreen.showTab(homeScreen.selectedTab);
        }
    }

    /**
     * Shows a short message over the video and schedules it to be hidden 900 ms later. Calling
     * again before then replaces the text and restarts the 900 ms delay, because the pending run
     * is removed before reposting. Does nothing before any label exists.
     */
    public final void showMessage(String message) {
        if (statusView == null) return;
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
        appState.mainHandler.removeCallbacks(hideStatusTask);
        appState.mainHandler.postDelayed(hideStatusTask, 900L);
    }

    /**
     * Builds a square 48 dp tap target with centred text. The content description gives the
     * glyph-only label a spoken name.
     */
    public final TextView createButton(String label, String contentDescription) {
        TextView view = ThemeUtils.createTextView(activity, label, 20.0F, ThemeUtils.text, false);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(contentDescription);
        view.setClickable(true);

        int size = ThemeUtils.dp(activity, 48.0F);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }

    /**
     * Replaces the activity's content with a freshly built layout for the current orientation and
     * mode. Every call recreates all views and listeners except the shared PlayerView.
     */
    public final void rebuildLayout() {
        if (!isActive) return;

        // Detach PlayerView from any previous parent so it doesn't crash
        // when re-added to a different container.
        if (playerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) playerView.getParent()).removeView(playerView);
        }

        // Full screen means landscape or compact. For example, portrait with isCompact true still
        // gets the video-only layout.
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isFullscreen = isLandscape || isCompact;


        View.OnClickListener backListener = new PlayerClickListener(this, 0);
        View.OnClickListener playListener = new PlayerClickListener(this, 1);
        View.OnClickListener fullscreenListener = new PlayerClickListener(this, 2);

        // In full screen, immersive sticky flags hide the status and navigation bars and let
        // content lay out beneath them; otherwise the bars are shown again.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                isFullscreen ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE
        );

        View contentView;
        if (isFullscreen) {
            // Full screen: video only.
            FrameLayout videoOnlyLayout = new FrameLayout(activity);
            videoOnlyLayout.setBackgroundColor(Color.BLACK);
            videoOnlyLayout.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // No label is added in compact mode. showMessage then updates whichever label
            // addStatusView created last, or returns early if none exists.
            if (!isCompact) addStatusView(videoOnlyLayout);
            contentView = videoOnlyLayout;
        } else {
            // Portrait mode
            LinearLayout portraitLayout = new LinearLayout(activity);
            portraitLayout.setOrientation(LinearLayout.VERTICAL);
            portraitLayout.setBackgroundColor(ThemeUtils.ink);

            // Header row
            LinearLayout headerLayout = new LinearLayout(activity);
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);
            headerLayout.setPadding(
                    ThemeUtils.dp(activity, 4.0F),
                    0,
                    ThemeUtils.dp(activity, 4.0F),
                    0
            );

            TextView backButton = createButton("←", "Back");
            backButton.setOnClickListener(backListener);
            headerLayout.addView(backButton);

            // Channel name with current program
            ChannelInfo currentStream = stream;
            // The header title prefers the programme airing now, with its live prefix stripped,
            // and falls back to the channel name when the guide has nothing. nowPlaying is reused
            // for the guide list further down.
            Programme nowPlaying = SportsHelper.currentProgram(appState.guide, currentStream, System.currentTimeMillis());
            String streamTitle = nowPlaying != null ? SportsHelper.stripLivePrefix(nowPlaying.title) : currentStream.name;

            TextView nameView = ThemeUtils.createSingleLineText(activity, streamTitle, 16.0F, ThemeUtils.text, true);
            headerLayout.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

            // Favorite button
            TextView favButton = createButton(appState.favorites.contains(currentStream.key) ? "★" : "☆", "Favorite");
            favButton.setTextColor(appState.favorites.contains(currentStream.key) ? ThemeUtils.accent : ThemeUtils.text);
            favButton.setOnClickListener(new ItemClickListener(this, favButton, 4));
            headerLayout.addView(favButton);

            // VLC button
            TextView vlcButton = createButton("▶", "Open in VLC");
            vlcButton.setText("VLC");
            vlcButton.setTextSize(13.0F);
            vlcButton.setTypeface(Typeface.DEFAULT_BOLD);
            vlcButton.setTextColor(0xFFFF8800);
            LinearLayout.LayoutParams vlcLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ThemeUtils.dp(activity, 48.0F));
            vlcButton.setLayoutParams(vlcLayoutParams);
            vlcButton.setMinWidth(ThemeUtils.dp(activity, 48.0F));
            vlcButton.setPadding(
                    ThemeUtils.dp(activity, 8.0F),
                    0,
                    ThemeUtils.dp(activity, 8.0F),
                    0
            );
            vlcButton.setOnClickListener(playListener);
            headerLayout.addView(vlcButton);

            // Fullscreen button
            TextView fullscreenButton = createButton("⛶", "Full screen");
            fullscreenButton.setOnClickListener(fullscreenListener);
            headerLayout.addView(fullscreenButton);

            portraitLayout.addView(headerLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ThemeUtils.dp(activity, 56.0F)
            ));

            // Video view
            FrameLayout videoContainer = new FrameLayout(activity);
            videoContainer.setBackgroundColor(Color.BLACK);
            videoContainer.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addStatusView(videoContainer);

            // Video height comes from screen width, using integer division. For example, a 1080 px
            // wide screen gives 1080 * 9 / 16 = 607 px.
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            portraitLayout.addView(videoContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    screenWidth * 9 / 16)); // 16:9 ratio

            // Info scroll view
            ScrollView infoScrollView = new ScrollView(activity);
            LinearLayout infoLayout = new LinearLayout(activity);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            infoLayout.setPadding(
                    ThemeUtils.dp(activity, 16.0F),
                    ThemeUtils.dp(activity, 16.0F),
                    ThemeUtils.dp(activity, 16.0F),
                    ThemeUtils.dp(activity, 24.0F)
            );
            infoScrollView.addView(infoLayout);
            // Zero height with weight 1 lets the scroll area fill whatever space remains below the
            // header and video.
            portraitLayout.addView(infoScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

            // Populate info section
            long now = System.currentTimeMillis();

            // On-demand items get title, group and a usage hint instead of the feed and guide
            // sections.
            if (PlayerHost.isOnDemand(currentStream)) {
                // On-demand: title, subtitle and a usage hint.
                infoLayout.addView(ThemeUtils.createTextView(
                        activity,
                        currentStream.name,
                        20.0F,
                        ThemeUtils.text,
                        true
                ));

                // The group line appears only when the group is non-null and non-empty.
                if (currentStream.group != null && !currentStream.group.isEmpty()) {
                    infoLayout.addView(ThemeUtils.createTextView(
                            activity,
                            currentStream.group,
                            14.0F,
                            ThemeUtils.subtle,
                            false
                    ), topSpacingParams());
                }

                infoLayout.addView(ThemeUtils.createTextView(
                        activity,
                        "Double tap left or right in full screen to skip 10 seconds. Leaving and coming back resumes where you stopped.",
                        13.0F, ThemeUtils.subtle, false), topSpacingParams());
            } else {

                // Collect other channels airing the same programme
                ArrayList streamVariants = new ArrayList();
                streamVariants.add(currentStream);

                XmltvGuide guide = appState.guide;
                Programme nowProgramme = SportsHelper.currentProgram(guide, currentStream, now);
                if (nowProgramme != null) {
                    String sportTitle = SportsHelper.normalizeName(SportsHelper.stripLivePrefix(nowProgramme.title));
                    // Matching is skipped when the normalized title is empty; otherwise every
                    // channel whose title also normalizes to empty would count as the same
                    // programme.
                    if (!sportTitle.isEmpty()) {
                        for (ChannelInfo channel : (List<ChannelInfo>) streams) {
                            // The current channel is already first in the list, so it is skipped
                            // by key to avoid listing it twice.
                            if (channel.key.equals(currentStream.key)) continue;
                            String epgName = guide.epgKey(channel);
                            // Channels without a guide key are skipped before the size check, so
                            // only channels with a key can end the loop early.
                            if (!epgName.isEmpty()) {
                                Programme programme = guide.programmeAt(epgName, now);
                                if (programme != null && sportTitle.equals(SportsHelper.normalizeName(SportsHelper.stripLivePrefix(programme.title)))) {
                                    streamVariants.add(channel);
                                }

                                // Limit to 12 streams
                                if (streamVariants.size() >= 12) break;
                            }
                        }
                    }
                }

                // Switch stream feed section
                String sectionLabel = streamVariants.size() > 1
                        ? "SWITCH STREAM FEED (" + streamVariants.size() + ")"
                        : "NOW PLAYING";

                // For example, the label reads SWITCH STREAM FEED (3) when two matching channels
                // were found, or NOW PLAYING when only the current channel is listed.
                TextView streamSection = ThemeUtils.createTextView(activity, sectionLabel, 12.0F, ThemeUtils.subtle, true);
                streamSection.setLetterSpacing(0.08F);
                streamSection.setPadding(0, 0, 0, ThemeUtils.dp(activity, 8.0F));
                infoLayout.addView(streamSection);

                // Add each stream variant
                for (int i = 0; i < streamVariants.size(); i++) {
                    ChannelInfo channel = (ChannelInfo) streamVariants.get(i);
                    // Other channels were filtered out by key, so only index 0 is active. The rest
                    // are badged BACKUP 1, BACKUP 2 and so on by list index.
                    boolean isActiveFeed = channel.key.equals(stream.key);

                    LinearLayout streamRow = new LinearLayout(activity);
                    streamRow.setGravity(Gravity.CENTER_VERTICAL);
                    streamRow.setMinimumHeight(ThemeUtils.dp(activity, 52.0F));
                    streamRow.setPadding(
                            ThemeUtils.dp(activity, 12.0F),
                            0,
                            ThemeUtils.dp(activity, 12.0F),
                            0
                    );
                    streamRow.setBackground(ThemeUtils.createRoundedBackground(
                            isActiveFeed ? ThemeUtils.panelAlt : ThemeUtils.panel,
                            12.0F,
                            isActiveFeed ? ThemeUtils.accent : ThemeUtils.stroke,
                            activity
                    ));

                    // Bullet indicator
                    String bullet = isActiveFeed ? "●" : "○";
                    streamRow.addView(ThemeUtils.createTextView(
                            activity, bullet, 14.0F,
                            isActiveFeed ? ThemeUtils.accent : ThemeUtils.subtle, false
                    ));

                    // Channel name
                    TextView streamNameView = ThemeUtils.createSingleLineText(
                            activity, channel.name, 14.0F, ThemeUtils.text, isActiveFeed
                    );
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    nameParams.leftMargin = ThemeUtils.dp(activity, 10.0F);
                    streamRow.addView(streamNameView, nameParams);

                    // Badge
                    View badge = isActiveFeed
                            ? ThemeUtils.createBadge(1, activity, "ACTIVE")
                            : ThemeUtils.createBadge(2, activity, "BACKUP " + i);
                    streamRow.addView(badge);

                    // Click to switch
                    streamRow.setClickable(true);
                    // Every row is clickable, but only rows for other feeds get a listener
                    // carrying their channel.
                    if (!isActiveFeed) {
                        streamRow.setOnClickListener(new ItemClickListener(this, channel, 3));
                    }

                    infoLayout.addView(streamRow, bottomSpacingParams());
                }

                // EPG section
                TextView epgSection = ThemeUtils.createTextView(activity, "CURRENT & NEXT", 12.0F, ThemeUtils.subtle, true);
                epgSection.setLetterSpacing(0.08F);
                epgSection.setPadding(0, 0, 0, ThemeUtils.dp(activity, 8.0F));
                infoLayout.addView(epgSection, topSpacingParams());

                // The list holds the current programme, if any, followed by up to six upcoming
                // entries. A current show plus six upcoming ones gives seven candidates.
                ArrayList programmes = new ArrayList();
                if (nowPlaying != null) {
                    programmes.add(nowPlaying);
                }

                String nowPlayingName = guide.epgKey(currentStream);
                if (!nowPlayingName.isEmpty()) {
                    // Entries come only from the current channel's guide key; with no key, only
                    // nowPlaying can appear.
                    programmes.addAll(guide.upcoming(nowPlayingName, now, 6));
                }

                if (programmes.isEmpty()) {
                    infoLayout.addView(ThemeUtils.createTextView(
                            activity, "No guide information for this channel.", 14.0F, ThemeUtils.subtle, false), bottomSpacingParams());
                }

                for (int i = 0; i < programmes.size(); i++) {
                    // An upcoming entry that starts at the same time as nowPlaying is dropped so
                    // the current show is not listed twice. Index 0 is never skipped.
                    Programme programme = (Programme) programmes.get(i);

                    // Skip later entries that start at the same time as the current programme
                    if (i > 0 && nowPlaying != null && programme.start == nowPlaying.start) {
                        continue;
                    }

                    // Identity comparison: only the object returned by currentProgram counts as
                    // now, and when present it is always at index 0.
                    boolean isNow = programme == nowPlaying;

                    LinearLayout programRow = new LinearLayout(activity);
                    programRow.setGravity(Gravity.CENTER_VERTICAL);
                    programRow.setPadding(
                            ThemeUtils.dp(activity, 12.0F),
                            ThemeUtils.dp(activity, 10.0F),
                            ThemeUtils.dp(activity, 12.0F),
                            ThemeUtils.dp(activity, 10.0F)
                    );
                    programRow.setBackground(ThemeUtils.createRoundedBackground(
                            ThemeUtils.panel,
                            12.0F,
                            isNow ? ThemeUtils.accent : ThemeUtils.stroke,
                            activity
                    ));

                    // Time
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String timeRange = timeFormat.format(new Date(programme.start)) +
                            "–" +
                            timeFormat.format(new Date(programme.end));

                    TextView timeView = ThemeUtils.createTextView(
                            activity, timeRange, 13.0F, isNow ? ThemeUtils.accent : ThemeUtils.subtle, false);
                    // Tabular figures give every digit the same width, so time ranges line up from
                    // row to row.
                    timeView.setFontFeatureSettings("tnum");
                    programRow.addView(timeView, new LinearLayout.LayoutParams(
                            ThemeUtils.dp(activity, 96.0F), ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Title
                    String titlePrefix = isNow ? "Now: " : "";
                    TextView titleView = ThemeUtils.createTextView(
                            activity, titlePrefix.concat(programme.title), 14.0F, ThemeUtils.text, isNow);
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    programRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

                    infoLayout.addView(programRow, bottomSpacingParams());
                }
            }

            contentView = portraitLayout;
        }

        // Replaces the activity's entire content; the previous layout is discarded, and only
        // playerView was detached from it earlier.
        activity.setContentView(contentView);
        if (isCompact) {
            // Compact mode shows the controls immediately instead of waiting for a touch.
            playerView.showController();
        }
    }

    /**
     * Both fields and isActive are set before rebuildLayout, which returns early while inactive
     * and reads stream and streams to build the portrait view. Playback starts only after the
     * layout is in place.
     */
    public final void setStreamAndPlay(ChannelInfo channel, List streamVariants) {
        this.stream = channel;
        this.streams = streamVariants != null ? streamVariants : new ArrayList();
        isActive = true;

        if (playerView == null) {
            playerView = new PlayerView(activity);
            playerView.setUseController(true);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.setControllerAutoShow(true);

            // Set up gesture controls.
            final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            // A one-element array acts as a mutable flag shared by the gesture listener and the
            // touch listener.
            final boolean[] isScrolling = {false};
            GestureDetector gestureDetector = new GestureDetector(activity, new PlayerGestureListener(this, isScrolling, playerView, audioManager));

            // The touch listener is attached once with the view, so later calls reuse the same
            // gesture handling.
            playerView.setOnTouchListener(new GestureTouchListener(gestureDetector, isScrolling));
        }

        // Publishes the view while clearing currentChannel; close resets both again.
        appState.playerView = playerView;
        appState.currentChannel = null;
        rebuildLayout();

        streamManager.play(channel);
    }

    /**
     * Returns a fresh full-width params object with an 8 dp bottom gap, since each added view
     * needs its own instance.
     */
    public final LinearLayout.LayoutParams bottomSpacingParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ThemeUtils.dp(activity, 8.0F);
        return params;
    }

    /**
     * Same as bottomSpacingParams but with a 16 dp top gap, used before section headings and
     * secondary lines.
     */
    public final LinearLayout.LayoutParams topSpacingParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ThemeUtils.dp(activity, 16.0F);
        return params;
    }
}
