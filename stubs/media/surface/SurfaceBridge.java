// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.surface;

public class SurfaceBridge {
    public android.graphics.SurfaceTexture surfaceTexture;
    public android.view.Surface surface;
    public Object listeners;
}
