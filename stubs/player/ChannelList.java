// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package player;

public class ChannelList {
    public android.os.Handler handler;
}
