// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class PlayerInternal {
    public Renderer[] renderers;
    public media.analytics.AnalyticsCollector analyticsCollector;

    public static class Renderer {
        public int trackType;
    }
}
