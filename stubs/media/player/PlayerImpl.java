// Compile-only stand-in for library internals (copied library code); nothing runs it.
// The app's own code uses the real library class (media3, OkHttp, Glide), never this name.
package media.player;

public class PlayerImpl {
    public app.callback.PlayerEventHub analyticsCollector;
    public Object videoOutput;
    public ListenerSet listeners;
    public boolean getPlayWhenReady() { return false; }
    public void updatePlayWhenReady(int playerCommand, int reason, boolean playWhenReady) {}

    public static class ListenerSet {
        public void sendEvent(int eventFlag, Object event) {}
    }
}
