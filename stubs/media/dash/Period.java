// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public class Period {
    public Object id;
    public long startUs;
    public java.util.List adaptationSets;
    public java.util.List eventStreams;
    public Period(Object id, long startUs, java.util.List adaptationSets, java.util.List eventStreams) {}
}
