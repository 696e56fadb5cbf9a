// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class ComponentListener {
    public ExoPlayerImpl player;
}
