/*
 * Runs the connect screen. It builds a login form with Xtream and M3U tabs, checks what the user
 * entered, writes the connection details into the shared AppState and hands loading to background
 * tasks on the I/O executor. While a load runs, its LoadProgress schedule is held in
 * pendingSchedule and refreshTicker is posted on the main handler; cancelPending and
 * showConnectFailure end that state and restore the form. buildLoginLayout creates the views that
 * the field-based methods read, so it must run before them. Once channels are loaded, loadChannels
 * works out a guide URL and starts a GuideLoader on the network executor.
 */
package app.playback2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.account.AccountScreen;
import app.activation.ConnectClickListener;
import app.core.TaggedHelper;
import app.playback.ProgressTask;
import tv.nova.player.MainActivity;

public final class LoginScreen {
    public EditText serverField;
    public EditText usernameField;
    public EditText passwordField;
    public EditText m3uField;
    public final MainActivity activity;
    public final AppState appState;
    public final AccountScreen accountScreen;
    public final PlayerHost playerHost;
    public LinearLayout xtreamPanel; public LinearLayout m3uPanel;
    public TextView xtreamTab; public TextView m3uTab; public TextView connectButton; public TextView statusText; public ProgressBar progressBar;
    /**
     * Records which tab is active; connectXtream reads it to choose between the M3U link and the
     * Xtream fields.
     */
    public boolean m3uMode = false;
    /**
     * When this is set, showConnectFailure rebuilds the form and refills it from savedCredentials,
     * then clears both.
     */
    public boolean hasPendingCredentials = false;
    /**
     * connectM3u passes this as its force-refresh flag without clearing it.
     * showPlaylistUpdatedToast shows its toast only while it is set and then clears it, and
     * showConnectFailure also clears it.
     */
    public boolean updateRequested = false;
    public SavedService savedCredentials;
    /**
     * Holds the timing of the load in progress and is null when no load is pending;
     * buildLoginLayout reposts refreshTicker while it is non-null.
     */
    public LoadProgress pendingSchedule;
    /**
     * Posted on the main handler while a load is pending. Callers remove it before posting again
     * so that only one copy is queued.
     */
    public final ProgressTask refreshTicker = new ProgressTask(this,5);

    public LoginScreen(MainActivity activity, AppState appState, AccountScreen accountScreen, PlayerHost playerHost) {
        this.activity = activity; this.appState = appState; this.accountScreen = accountScreen; this.playerHost=playerHost;
    }

    /**
     * Waits for a preload until an absolute elapsedRealtime deadline and always returns a map: an
     * empty one for a null future, a null result, a timeout, an interrupt or a failure. The wait
     * is clamped to at least 1 ms, so with a deadline of 1000 at time 1200 it still waits 1 ms
     * rather than passing a negative timeout.
     */
    public static Map awaitPreload(Future future, long deadline, String label) {
        if (future == null) {
            return new LinkedHashMap<>();
        }
        try {
            Map map = (Map) future.get(Math.max(1L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            return map == null ? new LinkedHashMap<>() : map;
        } catch (TimeoutException e) {
            // The timed-out preload is cancelled with interruption before the empty map is
            // returned.
            future.cancel(true);
            Log.w("NovaPreload", "Preloading " + label + " took too long; loading per category instead.");
        } catch (InterruptedException e) {
            future.cancel(true);
            // Restores the interrupt flag that the throwing get cleared, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception | OutOfMemoryError e) {
            Log.w("NovaPreload", "Could not preload " + label + "; loading per category instead.", e);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Blocks until the future completes and rethrows any failure without declaring it. An
     * Exception cause is thrown as it is, while an Error cause or a missing cause becomes a plain
     * Exception that carries its message or "Could not connect.".
     */
    public static Object awaitResult(Future future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwrap so callers see the task's own failure.
            Throwable cause = e.getCause();
            if (!(cause instanceof Exception)) {
                // The Error itself is not rethrown; only its message survives inside the new
                // Exception.
                throw sneakyThrow(new Exception(cause == null ? "Could not connect." : cause.getMessage()));
            }
            throw sneakyThrow(cause);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the guide generation at call time and passes it to the GuideLoader along with the
     * derived guide URL, the custom URL, the redirect flag and the loaded list.
     */
    public final void loadChannels(ArrayList loaded) {
        final int guideGen = appState.guide.generation;
        String guideUrl = "";
        // If the provider guide is switched off in preferences, guideUrl stays empty and only the
        // custom URL goes on to the loader.
        if (IptvUtils.guidePrefs(activity).getBoolean("provider_enabled", true)) {
            String server = appState.server;
            // The Xtream branch needs isM3u false and a non-empty server. connectXtream sets
            // exactly that.
            if (!appState.isM3u && server != null && !server.isEmpty()) {
                // A failure while building the Xtream guide URL leaves it empty instead of
                // stopping the guide load.
                try {
                    guideUrl = XmltvGuide.buildXmltvUrl(appState.server, appState.username, appState.password);
                } catch (Exception e) {
                    guideUrl = "";
                }
            } else if (appState.isM3u && appState.playlistUrl != null) {
                // An Xtream get.php playlist link has its guide at xmltv.php with the same credentials.
                okhttp3.HttpUrl playlistUrl = okhttp3.HttpUrl.parse(appState.playlistUrl.trim());
                // If the playlist link cannot be parsed, the code goes straight to the stored
                // fallback below.
                if (playlistUrl != null) {
                    String path = playlistUrl.encodedPath();
                    if (path.toLowerCase(Locale.ROOT).endsWith("/get.php")) {
                        String user = playlistUrl.queryParameter("username");
                        String pass = playlistUrl.queryParameter("password");
                        if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                            okhttp3.HttpUrl.Builder builder = playlistUrl.newBuilder();
                            // Removes the 7 characters of "get.php" and keeps the directory, so
                            // "/panel/get.php" becomes "/panel/xmltv.php".
                            String xmltvPath = path.substring(0, path.length() - 7) + "xmltv.php";
                            // HttpUrl.Builder.encodedPath rejects paths that lack a leading slash,
                            // so this check fails first with a message that names the path.
                            if (!xmltvPath.startsWith("/")) {
                                throw new IllegalArgumentException("unexpected encodedPath: ".concat(xmltvPath));
                            }
                            builder.encodedPath(xmltvPath);
                            // Clears all query parameters, so only the credentials are carried
                            // over: get.php?username=a&password=b&type=m3u gives
                            // xmltv.php?username=a&password=b.
                            builder.query(null);
                            builder.addQueryParameter("username", user);
                            builder.addQueryParameter("password", pass);
                            guideUrl = builder.build().toString();
                        }
                    }
                }
                // If no xmltv URL could be derived, it uses any guide URL stored for this
                // playlist, looked up by the exact untrimmed playlistUrl.
                if (guideUrl.isEmpty()) {
                    String headerGuideUrl = PlaylistLoader.guideUrlByPlaylist.get(appState.playlistUrl);
                    if (headerGuideUrl != null) guideUrl = headerGuideUrl;
                }
            }
        }
        // The custom guide URL is read whether or not the provider switch is on, and defaults to
        // empty.
        String custom = IptvUtils.guidePrefs(activity).getString("custom_url", "");
        // Passes AppState's cross-protocol redirect flag, which connectXtream sets to true, to the
        // guide loader.
        final boolean allowSameHostDowngrade = appState.allowCrossProtocolRedirects;
        appState.networkExecutor.execute(new GuideLoader (this, guideUrl, allowSameHostDowngrade, guideGen, custom, loaded));
    }

    /**
     * Shows the toast only for a load that began with an update request, and clears the flag so
     * later ordinary loads stay silent.
     */
    public final void showPlaylistUpdatedToast(String host) {

        if (updateRequested) { updateRequested = false;

            Toast.makeText(activity, "Playlist updated  ·  " + host, Toast.LENGTH_LONG).show();
    }}

    public final void connectM3u(String playlistUrl, String serviceUrl, boolean silent) {
        Uri uri = Uri.parse(playlistUrl);
        // Accepts only absolute http or https links that have an authority, with the scheme
        // compared case-insensitively; a link such as "host/list.m3u" has no scheme and fails.
        if (uri.getScheme() == null || uri.getAuthority() == null || (!uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https"))) {
            showConnectFailure("Enter a full http:// or https:// M3U link.");
            return;
        }
        // Reads updateRequested as the force-refresh flag but leaves it set;
        // showPlaylistUpdatedToast or showConnectFailure clears it later.
        showLoading(); boolean forceRefresh = updateRequested;
        // A silent reconnect reuses the pending schedule so that progress carries on. Otherwise a
        // new schedule starts now with a single stage of weight 1.0.
        LoadProgress timing = (silent && pendingSchedule != null) ? pendingSchedule
                : new LoadProgress(SystemClock.elapsedRealtime(), new int[]{4}, new double[]{1.0});
        // The ticker is restarted only for a new schedule, and removing it before posting keeps a
        // single copy queued.
        if (timing != pendingSchedule) {
            pendingSchedule = timing;
            appState.mainHandler.removeCallbacks(refreshTicker); appState.mainHandler.post(refreshTicker);
        }
        appState.ioExecutor.execute(new PlaylistLoadTask (this, playlistUrl, silent, serviceUrl, forceRefresh, timing));
    }

    /**
     * Rebuilds the form for a saved service. If its credentials could not be decrypted, it asks
     * for them again and focuses the right field. Otherwise it fills the fields and posts a
     * DeferredAction through connectButton, which runs on the UI thread after this method returns.
     */
    public final void applySavedCredentials(SavedService selection) {
        appState.selectedIndex = 4;
        buildLoginLayout();
        boolean m3u = selection.isM3u;
        // This must follow buildLoginLayout, because that method always ends on the Xtream tab.
        setM3uMode(m3u);
        if (selection.needsRelogin) {
            setStatus("Saved credentials could not be decrypted. Enter the service details again.", true);
            if (m3u) m3uField.requestFocus(); else serverField.requestFocus();
        } else {
            fillFields(selection);
            connectButton.post(new DeferredAction (this, 7));
        }
    }

    /**
     * Checks the form and starts a connection. In M3U mode a non-empty link goes to connectM3u as
     * both playlist and service URL. Otherwise the Xtream address is normalised, credentials come
     * from the fields or from a pasted get.php link, AppState is updated and a BackgroundTask runs
     * on the I/O executor.
     */
    public final void connectXtream() {
        final String server = serverField.getText().toString().trim();
        String login = usernameField.getText().toString().trim();
        String pass = passwordField.getText().toString().trim();
        String m3u = m3uMode ? m3uField.getText().toString().trim() : "";

        if (m3uMode && !m3u.isEmpty()) {
            connectM3u(m3u, m3u, false); return;
        }
        if (m3uMode) {
            setStatus("Enter your M3U playlist link.", true); m3uField.requestFocus(); return;
        }
        if (server.isEmpty()) {
           setStatus("Enter your Xtream URL or server address.", true); serverField.requestFocus(); return;
        }

       String address = server.contains("://") ? server : "https://".concat(server);
        Uri uri; try { uri = Uri.parse(address); }catch (Exception e) {
            setStatus("That server address doesn't look right.", true); return; }
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            setStatus("Enter a full server address, including its port if provided.", true); return; }
        if (uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith("get.php")) {
            if (login.isEmpty()) { login = uri.getQueryParameter("username"); if (login == null) login = ""; }
            if (pass.isEmpty()) { pass = uri.getQueryParameter("password"); if (pass == null) pass = ""; }
            uri = Uri.parse(uri.getScheme() + "://" + uri.getAuthority());
        }

        if (login.isEmpty() || pass.isEmpty()) {
            setStatus("Enter your username and password, or paste the full get.php link.", true);
            usernameField.requestFocus(); return;
        }

        final String host = uri.toString().replaceAll("/+$", "");
        final String username = login, password = pass;
        // AppState is switched to Xtream before loading starts; loadChannels later checks these
        // values to build the xmltv guide URL.
        appState.server = host; appState.allowCrossProtocolRedirects = true; appState.username = username; appState.password = password;
        appState.isM3u = false;
           showLoading();
        // Every Xtream connect gets a new three-stage schedule weighted 0.1, 0.1 and 0.8, while
        // connectM3u can reuse a pending one.
        final LoadProgress timing = new LoadProgress(SystemClock.elapsedRealtime(),
                new int[]{0, 1, 2}, new double[]{.1, .1, .8});
        pendingSchedule = timing;
         appState.mainHandler.removeCallbacks(refreshTicker); appState.mainHandler.post(refreshTicker);
        appState.ioExecutor.execute(new BackgroundTask (this, host, (Object) username, password, timing, 2));
    }

    /**
     * Releases the player and replaces the activity's content with a newly built login form, sized
     * by screen width in dp. Under 600 dp the intro column is hidden and padding is tighter; at
     * 900 dp or more the intro and the card sit side by side. Every view field is reassigned, so
     * references from an earlier build point at views no longer shown.
     */
    public final void buildLoginLayout() {
          playerHost.releasePlayer();
           appState.pageIndex=1;
        // Width is converted from pixels to dp; 1920 px at density 2.0 is 960 dp and counts as
        // wide, while 1080 px at density 2.0 is 540 dp and counts as narrow.
        TaggedHelper activityHolder=new TaggedHelper ((Object) activity, 25); int widthDp=(int)(activity.getResources().getDisplayMetrics().widthPixels/activity.getResources().getDisplayMetrics().density); boolean wide=widthDp>=900,narrow=widthDp<600;
        LinearLayout root=IptvUtils.createScreenLayout(activity); int sidePad=IptvUtils.dpToPx(activity,narrow?16:32); root.setPaddingRelative(sidePad,IptvUtils.dpToPx(activity,10),sidePad,IptvUtils.dpToPx(activity,10));
        root.addView(IptvUtils.createHeader(activity,activity.state,narrow?"Connect":"A more comfortable way to watch"));
        ScrollView loginScrollView=new ScrollView(activity); loginScrollView.setFillViewport(false); loginScrollView.setClipToPadding(false);
        // A height of 0 with weight 1 lets the scroll view take all the height left below the
        // header.
        LinearLayout.LayoutParams loginScrollLayout = new LinearLayout.LayoutParams(MATCH_PARENT, 0,1f); loginScrollLayout.topMargin=IptvUtils.dpToPx(activity,8);
        root.addView(loginScrollView,loginScrollLayout); LinearLayout row=new LinearLayout(activity); row.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); row.setGravity(wide?Gravity.CENTER_VERTICAL:Gravity.TOP); row.setPaddingRelative(0,0,0,IptvUtils.dpToPx(activity,18));
        loginScrollView.addView(row,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout intro=new LinearLayout(activity); intro.setOrientation(LinearLayout.VERTICAL); intro.setGravity(wide?Gravity.CENTER_VERTICAL:Gravity.TOP); row.addView(intro,wide?new LinearLayout.LayoutParams(0,WRAP_CONTENT,.95f):new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        intro.addView(IptvUtils.createTextView(activity,"LIVE TV  •  MADE FOR YOUR REMOTE",14,Palette.accent,true));
        TextView title=IptvUtils.createTextView(activity,"Your screen.\nYour channels.",wide?34:30,Palette.textPrimary,true); title.setLineSpacing(IptvUtils.dpToPx(activity,2),1); LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); titleLayout.topMargin=IptvUtils.dpToPx(activity,wide?12:7); intro.addView(title,titleLayout);
        TextView copy=IptvUtils.createTextView(activity,"A clean, simple player designed for the big screen.\nConnect an Xtream service or paste an M3U playlist link.",15,Palette.textSecondary,false); copy.setLineSpacing(IptvUtils.dpToPx(activity,5),1); LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); copyLayout.topMargin=IptvUtils.dpToPx(activity,wide?12:6); intro.addView(copy,copyLayout);
        TextView note=IptvUtils.createTextView(activity,"Saved services reconnect automatically. Add or remove them from Services.",13,Palette.textSecondary,false); LinearLayout.LayoutParams noteLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); noteLayout.topMargin=IptvUtils.dpToPx(activity,wide?18:8); intro.addView(note,noteLayout); if(narrow)intro.setVisibility(View.GONE);
        LinearLayout card=new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPaddingRelative(IptvUtils.dpToPx(activity,wide?20:14),IptvUtils.dpToPx(activity,12),IptvUtils.dpToPx(activity,wide?20:14),IptvUtils.dpToPx(activity,12)); card.setBackground(IptvUtils.roundedBackground(Palette.surface,IptvUtils.dpToPx(activity,22),0,0));
        LinearLayout.LayoutParams cardLayout = wide ? new LinearLayout.LayoutParams(0,WRAP_CONTENT,1.05f) : new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); if(wide)cardLayout.setMarginStart(IptvUtils.dpToPx(activity,24)); else cardLayout.topMargin=IptvUtils.dpToPx(activity,narrow?4:18); row.addView(card,cardLayout);
        card.addView(IptvUtils.createTextView(activity,"Connect your service",wide?22:20,Palette.textPrimary,true)); TextView hint=IptvUtils.createTextView(activity,"Enter Xtream credentials or paste a direct M3U playlist link.",13,Palette.textSecondary,false); LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hintLayout.topMargin=IptvUtils.dpToPx(activity,4); card.addView(hint,hintLayout);
        LinearLayout tabs=new LinearLayout(activity); tabs.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams tabsLayout = new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity,40)); tabsLayout.topMargin=IptvUtils.dpToPx(activity,8); card.addView(tabs,tabsLayout);
        TextView xtreamTabButton=activity.createButton("XTREAM LOGIN",false),m3uTabButton=activity.createButton("M3U PLAYLIST",true); tabs.addView(xtreamTabButton,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); LinearLayout.LayoutParams m3uTabLayout = new LinearLayout.LayoutParams(0,MATCH_PARENT,1); m3uTabLayout.setMarginStart(IptvUtils.dpToPx(activity,8)); tabs.addView(m3uTabButton,m3uTabLayout);
        EditText server=IptvUtils.createFormField(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI,activity,"Xtream URL or server address"),user=IptvUtils.createFormField(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,activity,"Username"),pass=IptvUtils.createFormField(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,activity,"Password"),m3u=IptvUtils.createFormField(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI,activity,"Direct M3U / M3U8 playlist URL (optional)");
        LinearLayout xtreamColumn=new LinearLayout(activity);xtreamColumn.setOrientation(LinearLayout.VERTICAL);activity.addField(xtreamColumn,"XTREAM URL / SERVER",server);activity.addField(xtreamColumn,"USERNAME",user);activity.addField(xtreamColumn,"PASSWORD",pass);card.addView(xtreamColumn,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout m3uColumn=new LinearLayout(activity);m3uColumn.setOrientation(LinearLayout.VERTICAL);activity.addField(m3uColumn,"M3U PLAYLIST LINK",m3u);card.addView(m3uColumn,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        server.addTextChangedListener(new FieldWatcher (new LoginUrlListener(activityHolder), 0));
        TextView connect=IptvUtils.createButton(activity,"CONNECT  →",true); LinearLayout.LayoutParams connectLayout = new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity,48)); connectLayout.topMargin=IptvUtils.dpToPx(activity,8); card.addView(connect,connectLayout); connect.setOnClickListener(new ConnectClickListener(activityHolder, 5));
        // The bar runs from 0 to 1000, starts hidden and is not focusable, so remote focus moves
        // past it.
        ProgressBar loginProgressBar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal); progressBar = loginProgressBar; loginProgressBar.setMax(1000); loginProgressBar.setVisibility(View.GONE); loginProgressBar.setFocusable(false);
        loginProgressBar.setProgressTintList(ColorStateList.valueOf(Palette.accent)); LinearLayout.LayoutParams progressBarLayout = new LinearLayout.LayoutParams(MATCH_PARENT, IptvUtils.dpToPx(activity, 8)); progressBarLayout.topMargin = IptvUtils.dpToPx(activity, 10); card.addView(loginProgressBar, progressBarLayout);
        statusText=IptvUtils.createTextView(activity,narrow?"Saved on this phone and reconnects automatically.":"Use the Fire TV remote to move between fields.",12,Palette.textSecondary,false);statusText.setGravity(Gravity.CENTER);LinearLayout.LayoutParams statusTextLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); statusTextLayout.topMargin=IptvUtils.dpToPx(activity,6);card.addView(statusText,statusTextLayout);
        // These are stored only after every view exists; setM3uMode and styleTab null-check them
        // for calls made before the first build.
        serverField=server;usernameField=user;passwordField=pass;m3uField=m3u;xtreamPanel=xtreamColumn;
        m3uPanel=m3uColumn;xtreamTab=xtreamTabButton;m3uTab=m3uTabButton;connectButton=connect;
        // A schedule still pending from an earlier connect reposts refreshTicker for the newly
        // built form.
        if (pendingSchedule != null) appState.mainHandler.post(refreshTicker);
        setM3uMode(false); activity.setContentView(root); connectButton.requestFocus();
    }

    /**
     * An M3U service keeps its playlist link in its server value, so only the M3U field is filled;
     * an Xtream service fills all three fields.
     */
    public final void fillFields(SavedService service) { if(service.isM3u)m3uField.setText(service.server); else{serverField.setText(service.server);usernameField.setText(service.username);passwordField.setText(service.password);} }

    /**
     * The null checks let this run before buildLoginLayout has created the panels and tabs.
     */
    public final void setM3uMode(boolean m3u) { m3uMode=m3u;if(xtreamPanel!=null)xtreamPanel.setVisibility(m3u?View.GONE:View.VISIBLE);if(m3uPanel!=null)m3uPanel.setVisibility(m3u?View.VISIBLE:View.GONE);styleTab(xtreamTab,!m3uMode);styleTab(m3uTab,m3uMode); }

    /**
     * A selected tab always gets the accent fill. An unselected tab that has focus gets a darker
     * fill, and focus also raises the border from 1 to 2 dp and brightens it. Focus is read at
     * call time, so the look reflects focus only as of this call.
     */
    public final void styleTab(TextView tab, boolean selected) { if(tab==null)return;boolean focused=tab.hasFocus();int background=selected?Palette.accent:(focused?Color.rgb(36,56,70):Palette.surfaceRaised);tab.setTextColor(selected?Palette.background:Palette.textPrimary);tab.setBackground(IptvUtils.roundedBackground(background,IptvUtils.dpToPx(activity,10),IptvUtils.dpToPx(activity,focused?2:1),focused?Palette.textPrimary:Color.rgb(53,70,87))); }

    /**
     * Clearing pendingSchedule also stops buildLoginLayout from reposting the ticker.
     */
    public final void cancelPending() { pendingSchedule=null;appState.mainHandler.removeCallbacks(refreshTicker);if(progressBar!=null)progressBar.setVisibility(View.GONE); }

    /**
     * Disables CONNECT and shows a loading label while the load runs.
     */
    public final void showLoading() { if(connectButton!=null){connectButton.setEnabled(false);connectButton.setText("LOADING PLAYLIST…");}setStatus("Loading your playlist…",false); }

    /**
     * Stops progress and drops any update request. If saved credentials were being used, it copies
     * them to a local, clears the fields that held them, rebuilds the form and refills it. Then it
     * re-enables CONNECT and shows the error, so connectButton must exist by that point.
     */
    public final void showConnectFailure(String message){ cancelPending(); updateRequested=false; if(hasPendingCredentials){SavedService saved=savedCredentials;hasPendingCredentials=false;savedCredentials=null;buildLoginLayout();if(saved!=null){setM3uMode(saved.isM3u);fillFields(saved);}} connectButton.setEnabled(true);connectButton.setText("CONNECT  →");setStatus(message,true); }

    /**
     * Error text is light red and other text uses the secondary colour; this does nothing before
     * the form is built.
     */
    public final void setStatus(String message,boolean error) { if(statusText!=null){statusText.setText(message);statusText.setTextColor(error?Color.rgb(255,155,150):Palette.textSecondary);} }

    // Lets a checked exception pass through without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked at runtime, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write "throw" in front of the call.
        throw (T) thrown;
    }
}
