// Compile-only stand-in for library internals (copied library code); nothing runs it.
package player;

public class ChannelList {
    public android.os.Handler handler;
}
