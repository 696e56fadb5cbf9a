// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.source;

public class MediaPeriodId {
    public Object periodUid;
    public boolean isAd() { return false; }
}
