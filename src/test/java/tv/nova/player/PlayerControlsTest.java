/*
 * Robolectric tests of the player controls. One test builds a bare PlayerView and checks that the
 * view ids the player code looks up exist in its inflated controls. The other opens a channel in
 * the catalogue's embedded player on a TV-sized landscape screen and toggles fullscreen there.
 * After each step, settle() advances the main looper by 300 ms of simulated time, so posted layout
 * and UI work runs before the next assertions.
 */
package tv.nova.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.media3.ui.PlayerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.playback2.ChannelInfo;
import app.playback2.LiveChannelScreen;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    /** The player code looks its controls up by number: each number is a view of the player's controls. */
    @Test
    public void playerViewHoldsTheControlsTheCodeLooksUp() {
        // A plain Activity is enough to host a PlayerView, so MainActivity and its gate play no
        // part here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView playerView = new PlayerView(activity);
        assertNotNull(playerView.findViewById(R.id.btn_back));
        // Unlike R.id.btn_back above, these ids are written as raw numbers, and each must resolve
        // to a view somewhere in the inflated controls.
        assertTrue(playerView.findViewById(2131296314) instanceof View);
        for (int id : new int[] {2131296317, 2131296321, 2131296323, 2131296329, 2131296335,
                2131296338, 2131296339, 2131296342, 2131296344}) {
            assertNotNull("view " + id, playerView.findViewById(id));
        }
    }

    /**
     * On a TV screen a channel plays in the catalogue's embedded player: its fullscreen button is
     * laid out inside the frame with its icon, a tap enters fullscreen and a second tap leaves it
     * with the same channel playing.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void embeddedPlayerShowsFullscreenButtonThatTogglesFullscreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChannelInfo channel = new ChannelInfo("BBC News", "http://127.0.0.1:9/bbc.ts", "k:bbc", "", "News");
        // Seeds the channel straight into shared state instead of loading a playlist.
        activity.state.channels.add(channel);
        activity.state.movieCategoriesFetched = true;
        activity.openCategory(1);
        settle();
        LiveChannelScreen live = activity.liveChannelScreen;
        // Clicks the last row of the category list, then the first channel tile, with settle()
        // after each so the adapters and player update.
        int position = live.listView.getAdapter().getCount() - 1;
        live.listView.performItemClick(null, position, position);
        settle();
        live.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();

        PlayerView embedded = activity.state.playerView;
        ImageButton fullscreen = embedded.findViewById(2131296323);
        assertTrue(fullscreen.isShown());
        assertTrue(fullscreen.getWidth() > 0);
        assertTrue(fullscreen.getDrawable() != null);
        int[] frame = new int[2];
        int[] button = new int[2];
        embedded.getLocationInWindow(frame);
        fullscreen.getLocationInWindow(button);
        // The button's horizontal span must lie inside the embedded frame, with both measured in
        // window coordinates.
        assertTrue(button[0] >= frame[0] && button[0] + fullscreen.getWidth() <= frame[0] + embedded.getWidth());

        fullscreen.performClick();
        settle();
        assertTrue(activity.playerHost.fullscreen);
        // Fullscreen keeps the same PlayerView instance instead of building a new one.
        assertSame(embedded, activity.state.playerView);

        // The same id now carries the exit action, identified by its content description.
        ImageButton exit = embedded.findViewById(2131296323);
        assertEquals("Exit fullscreen", exit.getContentDescription().toString());
        exit.performClick();
        settle();
        assertFalse(activity.playerHost.fullscreen);
        assertSame(channel, activity.state.currentChannel);
        assertTrue(activity.state.playerView.isShown());
        // After leaving fullscreen, the view is still bound to the live player, and the current
        // item's URI is the channel's URL, so the same channel is still loaded.
        assertSame(activity.playerHost.livePlayback.player, activity.state.playerView.getPlayer());
        assertEquals(channel.url, activity.state.playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
