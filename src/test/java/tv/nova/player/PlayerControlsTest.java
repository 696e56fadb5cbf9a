package tv.nova.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    /** The player code looks its controls up by number: each number is a view of the player's controls. */
    @Test
    public void playerViewHoldsTheControlsTheCodeLooksUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView playerView = new PlayerView(activity);
        assertNotNull(playerView.findViewById(R.id.btn_back));
        assertTrue(playerView.findViewById(2131296314) instanceof View);
        for (int id : new int[] {2131296317, 2131296321, 2131296323, 2131296329, 2131296335,
                2131296338, 2131296339, 2131296342, 2131296344}) {
            assertNotNull("view " + id, playerView.findViewById(id));
        }
    }
}
