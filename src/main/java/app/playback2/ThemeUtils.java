/*
 * Holds the app's color palette and small view builders that use it. The theme-dependent colors
 * are mutable statics that applyTheme overwrites from one of ten hex palettes. Views built
 * afterwards pick up the new theme, while views already built keep the colors they were given. The
 * status colors ready, warm and focus are final and shared by all themes. The builders create
 * styled TextViews and rounded drawables, converting dp sizes to pixels through dp.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public abstract class ThemeUtils {
    /**
     * The initial values equal the Nova palette, so the colors are valid before applyTheme is
     * first called.
     */
    public static int ink = Color.parseColor("#0B1217");
    public static int panel = Color.parseColor("#121C24");
    public static int panelAlt = Color.parseColor("#16232E");
    public static int stroke = Color.parseColor("#1E2D3A");
    public static int accent = Color.parseColor("#14B8A6");
    public static int accentInk = Color.parseColor("#04201C");
    public static final int ready = Color.parseColor("#4ADE80");
    public static final int warm = Color.parseColor("#F87171");
    public static final int focus = Color.parseColor("#FBBF24");
    public static int text = Color.parseColor("#E8EEF4");
    public static int subtle = Color.parseColor("#93A4B5");

    /**
     * Display names that match the cases of applyTheme; "Nova" has no case of its own and takes
     * the default branch.
     */
    public static final String[] THEME_NAMES = new String[] { "Nova", "Ocean", "Forest", "Sunset",
        "Royal", "Rose", "Amber", "Arctic", "Plum", "Mono" };

    public static void applyTheme(String themeName) {
        int[] colors;
        // Null or any unlisted name, including "Nova", selects the default palette.
        switch (themeName == null ? "Nova" : themeName) {
        case "Ocean":
            colors = parseColors("#081521", "#102638", "#19354A", "#28506A", "#55C7F2", "#08202B", "#EAF7FC", "#A1BDCA");
            break;
        case "Forest":
            colors = parseColors("#101811", "#1A281D", "#26392A", "#3A5140", "#8ED081", "#152417", "#F0F6EF", "#A8B9A7");
            break;
        case "Sunset":
            colors = parseColors("#1A1015", "#291820", "#3A2028", "#5A3435", "#FF9B6A", "#30160E", "#FFF1E9", "#C6A9A0");
            break;
        case "Royal":
            colors = parseColors("#111020", "#1C1A32", "#292647", "#45406C", "#A99BFF", "#201A45", "#F3F0FF", "#B1ADC9");
            break;
        case "Rose":
            colors = parseColors("#1B1017", "#291721", "#3B202F", "#5A3548", "#F28AB2", "#351426", "#FFF0F6", "#C6A7B5");
            break;
        case "Amber":
            colors = parseColors("#19140C", "#282014", "#3B2E1B", "#58472A", "#F2B84B", "#342406", "#FFF7E8", "#C4B392");
            break;
        case "Arctic":
            colors = parseColors("#0B151B", "#12232C", "#1B3440", "#31515F", "#7CE0D4", "#0B2929", "#EFFBFA", "#A4C1C3");
            break;
        case "Plum":
            colors = parseColors("#17101C", "#24172D", "#34213F", "#50365F", "#D39CF2", "#30153D", "#F8F0FC", "#BFA9C9");
            break;
        case "Mono":
            colors = parseColors("#111111", "#1B1B1B", "#282828", "#414141", "#D5D5D5", "#222222", "#F5F5F5", "#AAAAAA");
            break;
        default:
            colors = parseColors("#0B1217", "#121C24", "#16232E", "#1E2D3A", "#14B8A6", "#04201C", "#E8EEF4", "#93A4B5");
        }
        // Each palette lists eight colors in this order: ink, panel, panelAlt, stroke, accent,
        // accentInk, text, subtle.
        ink = colors[0]; panel = colors[1]; panelAlt = colors[2]; stroke = colors[3];
        accent = colors[4]; accentInk = colors[5]; text = colors[6]; subtle = colors[7];
    }

    public static int[] parseColors(String... hex) {
        int[] colors = new int[hex.length];
        for (int i = 0; i < hex.length; i++) colors[i] = Color.parseColor(hex[i]);
        return colors;
    }

    public static TextView createBadge(int tone, Context ctx, String label) {
        int color;
        // Tones 1 and 2 give ready, 3 gives warm, 4 gives focus, 5 gives the current accent, and
        // anything else gives subtle.
        switch (tone - 1) {
        case 0: case 1: color = ready; break;
        case 2: color = warm; break;
        case 3: color = focus; break;
        case 4: color = accent; break;
        default: color = subtle; break;
        }
        TextView badge = createTextView(ctx, label, 11f, color, true);
        badge.setLetterSpacing(0.04f);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(ctx, 8f), dp(ctx, 3f), dp(ctx, 8f), dp(ctx, 3f));
        // The fill is the tone color at alpha 38 of 255 and the border the same color at alpha
        // 110. The 999 dp radius rounds the ends fully, giving a pill shape.
        badge.setBackground(createRoundedBackground(Color.argb(38, Color.red(color), Color.green(color), Color.blue(color)), 999f, Color.argb(110, Color.red(color), Color.green(color), Color.blue(color)), ctx));
        return badge;
    }

    public static int dp(Context ctx, float dps) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 px, which rounds to 5.
        return Math.round(dps * ctx.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(Context ctx, String text, float size, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Drops the font's extra top and bottom padding so the text sits tight in badges and rows.
        tv.setIncludeFontPadding(false);
        return tv;
    }

    public static TextView createSingleLineText(Context ctx, String text, float size, int color, boolean bold) {
        TextView tv = createTextView(ctx, text, size, color, bold);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    public static GradientDrawable createRoundedBackground(int fillColor, float radius, int strokeColor, Context ctx) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(dp(ctx, radius));
        // A strokeColor of 0 means no border, so fully transparent black cannot serve as a border
        // color.
        if (strokeColor != 0) background.setStroke(dp(ctx, 1f), strokeColor);
        return background;
    }
}
