// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class CompositeTimeline extends media.base.Timeline {
    public media.base.Timeline[] timelines;
}
