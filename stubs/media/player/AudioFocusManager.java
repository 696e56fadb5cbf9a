// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package media.player;

public class AudioFocusManager {
    public androidx.media3.common.AudioAttributes audioAttributes;
    public ComponentListener playerControl;
    public void abandonAudioFocusIfHeld() {}
    public void setAudioFocusState(int audioFocusState) {}
}
