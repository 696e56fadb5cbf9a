// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public class BaseTrackSelector {
    public player.ChannelList listener;
    public Object bandwidthMeter;
    public void release() {}
}
