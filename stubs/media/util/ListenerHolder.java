// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.util;

public class ListenerHolder {
    public boolean released;
    public boolean needsIterationFinishedEvent;
    public androidx.media3.common.FlagSet.Builder flagsBuilder;
    public Object listener;
}
