// Compile-only stand-in for library internals (copied library code); nothing runs it.
package subtitle;

public class SubtitleState {
    public int planeWidth;
    public int planeHeight;
    public int bitmapX;
    public int bitmapY;
    public int bitmapWidth;
    public int bitmapHeight;
    public util.ByteReader bitmapData;
    public boolean paletteReady;
    public int[] palette;
}
