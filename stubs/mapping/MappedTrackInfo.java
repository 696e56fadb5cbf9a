// Compile-only stand-in for library internals (copied library code); nothing runs it.
package mapping;

public class MappedTrackInfo {
    public int rendererCount;
    public Object rendererTypes;
    public Object trackGroups;
}
