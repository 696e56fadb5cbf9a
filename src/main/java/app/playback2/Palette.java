/*
 * Fixed, fully opaque colours packed as ARGB ints by Color.rgb. Views read them as static
 * constants for backgrounds, raised surfaces, the accent colour and two text shades.
 */
package app.playback2;

import android.graphics.Color;

/** The fixed TV palette (the same colours as LiveChannelScreen's constants). */
public final class Palette {
    public static final int background = Color.rgb(11, 17, 26);
    public static final int surface = Color.rgb(19, 28, 41);
    public static final int surfaceRaised = Color.rgb(30, 41, 59);
    public static final int accent = Color.rgb(82, 229, 183);
    public static final int textPrimary = Color.rgb(226, 232, 240);
    public static final int textSecondary = Color.rgb(138, 153, 173);
}
