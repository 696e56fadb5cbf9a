// Compile-only stand-in for library internals (copied library code); nothing runs it.
package text;

public class Cue {
    public Cue(Object text, Object alignment, Object multiRowAlignment, android.graphics.Bitmap bitmap, float line, int lineType, int lineAnchor, float position, int positionAnchor, int textSizeType, float textSize, float size, float bitmapHeight, boolean windowColorSet, int windowColor, int verticalType, float shearDegrees) {}
}
