/*
 * Handles a click in one of two roles chosen by mode: applying a single-track override chosen in a
 * track picker, or submitting an activation code typed into a dialog. The four untyped fields are
 * cast differently in each role, so the constructor arguments must match the mode or onClick fails
 * with a ClassCastException. In the track role the player's selection parameters are rebuilt and
 * set, one menu label may be updated, and the picker dialog is dismissed. In the code role the
 * dialog closes, a checking status is shown, and a background request is queued on a shared worker
 * executor.
 */
package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.callback.MultiRoleAdapter;
import app.playback2.BackgroundTask;

import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;

import com.google.common.collect.ImmutableList;

import media.player.BasePlayer;
import media.player.ExoPlayerImpl;
import media.selection.TrackSelectionParameters;
import media.selection.TrackSelectionParametersBuilder;
import media.ui.TrackInformation;
import media.ui.TrackSelectionAdapter;

import java.lang.ref.WeakReference;

public final class ActivationClickListener implements View.OnClickListener {

    /**
     * Selects the role in onClick: 0 for track selection, and any other value for code activation.
     */
    public final int mode;

    public final Object target;
    public final Object dialog;
    public final Object context;
    public final Object view;

    public ActivationClickListener(Object target, Object dialog, Object context, Object view, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 expects a TrackSelectionAdapter, a player, a track group and a TrackInformation. Any other mode
        // expects an EditText, an AlertDialog, an Activity and a result TextView.
        switch (this.mode) {
            case 0:
                TrackSelectionAdapter adapter = (TrackSelectionAdapter) this.target;
                // getClass() is called only so that a null adapter throws NullPointerException
                // here.
                adapter.getClass();
                BasePlayer player = (BasePlayer) (Player) this.dialog;
                // 29: command for changing the track selection parameters
                if (player.isCommandAvailable(29)) {
                    // Reached only when command 29 is available; otherwise the click does nothing
                    // and the picker dialog stays open. The cast assumes the player is an
                    // ExoPlayerImpl.
                    ExoPlayerImpl exoPlayer = (ExoPlayerImpl) player;
                    TrackSelectionParameters parameters = exoPlayer.getSelectionParameters();
                    parameters.getClass();
                    // The builder starts from the player's current parameters, so only the
                    // override and the enabled track type differ in what is set back.
                    TrackSelectionParametersBuilder builder = new TrackSelectionParametersBuilder(parameters);
                    TrackInformation track = (TrackInformation) this.view;
                    // The override names exactly one track of the group: the index stored in the
                    // clicked TrackInformation.
                    ImmutableList indices = ImmutableList.of(track.trackIndex);
                    TrackGroup group = (TrackGroup) this.context;
                    TrackSelectionOverride override = new TrackSelectionOverride(group, indices);
                    TrackGroup overrideGroup = override.mediaTrackGroup;
                    // Overrides are cleared by the group's type before the new override is stored
                    // under its group key.
                    builder.clearOverridesOfType(overrideGroup.type);
                    builder.overrides.put(overrideGroup, override);
                    // The clicked track's type is also enabled in the new parameters.
                    builder.enableTrackType(track.trackGroup.mediaTrackGroup.trackType);
                    exoPlayer.setSelectionParameters(new TrackSelectionParameters(builder));
                    String trackName = track.trackName;
                    // Only an adapter with tag 0 writes the track name into slot 1 of its owner's
                    // menu labels; any other tag leaves the labels unchanged.
                    switch (adapter.tag) {
                        case 0:
                            ((String[]) adapter.owner.menu.labels)[1] = trackName;
                            break;
                        default:
                            break;
                    }
                    // The picker closes only after the new parameters have been set on the player.
                    adapter.picker.dialog.dismiss();
                }
                return;
            default:
                EditText editText = (EditText) this.target;
                // Surrounding whitespace is trimmed, so a code made only of spaces counts as empty
                // and keeps the dialog open with an inline error.
                String code = editText.getText().toString().trim();
                if (code.isEmpty()) {
                    editText.setError("Enter the code");
                    return;
                }
                ((AlertDialog) this.dialog).dismiss();
                Context context = (Activity) this.context;
                // The activity and result text are passed on as weak references, so the queued
                // work does not keep them strongly reachable.
                WeakReference contextRef = new WeakReference<>(context);
                TextView resultText = (TextView) this.view;
                WeakReference textRef = new WeakReference<>(resultText);
                app.playback2.LicenseInfo.showStatus(contextRef, textRef, "CHECKING");
                MultiRoleAdapter callback = new MultiRoleAdapter(contextRef, textRef, 5);
                // The request gets the application context, which outlives the activity, plus a
                // separate weak reference to the activity.
                Context applicationContext = context.getApplicationContext();
                WeakReference activityRef = new WeakReference<>(context);
                BackgroundTask request = new BackgroundTask(applicationContext, code, "/v1/activate", activityRef, callback, 0);
                // The request runs on LicenseInfo's shared workerExecutor, so onClick returns
                // before any activation result arrives.
                app.playback2.LicenseInfo.workerExecutor.execute(request);
        }
    }
}
