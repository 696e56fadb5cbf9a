// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public class TrackInfo {
    public boolean withinLimits;
    public boolean supported;
    public Object settings;
    public Object primaryValue;
    public Object secondaryValue;
    public static int comparePreferences(TrackInfo first, TrackInfo second) { return 0; }
}
