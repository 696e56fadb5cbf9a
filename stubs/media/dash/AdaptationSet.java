// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.dash;

public class AdaptationSet {
    public long id;
    public int type;
    public java.util.List representations;
    public java.util.List accessibilityDescriptors;
    public java.util.List essentialProperties;
    public java.util.List supplementalProperties;
    public AdaptationSet(long id, int type, java.util.List representations, java.util.List accessibilityDescriptors, java.util.List essentialProperties, java.util.List supplementalProperties) {}
}
