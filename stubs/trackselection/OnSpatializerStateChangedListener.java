// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public interface OnSpatializerStateChangedListener extends android.media.Spatializer.OnSpatializerStateChangedListener {
}
