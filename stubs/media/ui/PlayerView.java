// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.ui;

public class PlayerView {
    public static void showBitmap(PlayerView view, android.graphics.Bitmap bitmap) {}
}
