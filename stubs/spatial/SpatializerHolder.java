// Compile-only stand-in for library internals (copied library code); nothing runs it.
package spatial;

public class SpatializerHolder {
    public Object listener;
    public Object handler;
    public Object spatializer;
    public boolean available;
    public SpatializerHolder(android.media.Spatializer spatializer) {}
}
