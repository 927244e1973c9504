package melrinor.seamless.client.gui.theme;

/**
 * Centralized theme colors and constants for all Seamless GUIs
 * Provides consistent styling across the modern modest design
 *
 * All colours are ARGB, with alpha in the top byte.
 */
public class SeamlessGuiTheme {

    // ========== Background Colors ==========
    public static final int BACKGROUND_PRIMARY = 0xFF0B0F14;
    public static final int BACKGROUND_SECONDARY = 0xFF121822;
    public static final int BACKGROUND_TERTIARY = 0xFF182131;
    public static final int BACKGROUND_HOVER = 0xFF1E2940;
    public static final int BACKGROUND_DISABLED = 0xFF10151F;

    // ========== Accent/Status Colors ==========
    public static final int ACCENT_ONLINE = 0xFF4CE6A1;        // Green
    public static final int ACCENT_OFFLINE = 0xFFFF6B7A;       // Red
    public static final int ACCENT_INFO = 0xFF60C8FF;          // Blue
    public static final int ACCENT_WARNING = 0xFFFFC857;       // Yellow/Gold
    public static final int ACCENT_HOSTING = 0xFFFF9E5C;       // Soft red/orange

    // ========== Text Colors ==========
    public static final int TEXT_PRIMARY = 0xFFF1F6FF;
    public static final int TEXT_SECONDARY = 0xFFB1BDD0;
    public static final int TEXT_TERTIARY = 0xFF7F8BA1;
    public static final int TEXT_DISABLED = 0xFF566070;

    // ========== Border Colors ==========
    public static final int BORDER_NORMAL = 0xFF2B3446;
    public static final int BORDER_HOVER = 0xFF3A465E;
    public static final int BORDER_FOCUS = 0xFF74D6FF;
    public static final int BORDER_DISABLED = 0xFF1E2533;

    // ========== Interactive Element Colors ==========
    public static final int BUTTON_BG_NORMAL = 0xFF1A2232;
    public static final int BUTTON_BG_HOVER = 0xFF202A3D;
    public static final int BUTTON_BG_PRESSED = 0xFF141B28;
    public static final int BUTTON_BG_DISABLED = 0xFF151C29;

    // Button variant colors
    public static final int BUTTON_PRIMARY_BG = 0xFF3A7DFF;
    public static final int BUTTON_PRIMARY_BG_HOVER = 0xFF4B89FF;
    public static final int BUTTON_SECONDARY_BG = 0xFF1A2232;

    // ========== Panel Colors ==========
    public static final int PANEL_BG = 0xCC17202D;
    public static final int PANEL_BORDER = 0xFF2B3446;
    public static final int PANEL_SHADOW = 0x66000000;

    // ========== List Item Colors ==========
    public static final int LIST_ITEM_BG = 0xFF1A2232;
    public static final int LIST_ITEM_BG_HOVER = 0xFF212B3E;
    public static final int LIST_ITEM_BG_SELECTED = 0xFF2A3450;

    // ========== Badge Colors ==========
    public static final int BADGE_ONLINE_BG = 0x334CE6A1;
    public static final int BADGE_OFFLINE_BG = 0x33FF6B7A;
    public static final int BADGE_HOSTING_BG = 0x33FF9E5C;

    // ========== Code Display ==========
    public static final int CODE_BG = 0xFF111824;
    public static final int CODE_BORDER = 0xFF60C8FF;
    public static final int CODE_TEXT = 0xFF60C8FF;

    /**
     * Get alpha from color (0-255)
     */
    public static int getAlpha(int color) {
        // The mask is needed because >> sign-extends: for 0xFF... colours the shift alone would
        // give -1.
        return (color >> 24) & 0xFF;
    }

    /**
     * Get red from color (0-255)
     */
    public static int getRed(int color) {
        return (color >> 16) & 0xFF;
    }

    /**
     * Get green from color (0-255)
     */
    public static int getGreen(int color) {
        return (color >> 8) & 0xFF;
    }

    /**
     * Get blue from color (0-255)
     */
    public static int getBlue(int color) {
        return color & 0xFF;
    }

    /**
     * Create ARGB color from components
     */
    public static int argb(int alpha, int red, int green, int blue) {
        // Components are not masked, so values outside 0..255 spill into neighbouring channels.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Create ARGB color with alpha applied to RGB base
     */
    public static int withAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha are kept, so 256 becomes 0.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * Blend two colors based on a factor (0.0 = color1, 1.0 = color2)
     */
    public static int blendColors(int color1, int color2, float factor) {
        // factor is not clamped; values outside 0..1 can push channels out of range and corrupt
        // the packed result. Truncation rounds down: blending black and white at 0.5 gives
        // 0xFF7F7F7F.
        int a1 = getAlpha(color1);
        int r1 = getRed(color1);
        int g1 = getGreen(color1);
        int b1 = getBlue(color1);

        int a2 = getAlpha(color2);
        int r2 = getRed(color2);
        int g2 = getGreen(color2);
        int b2 = getBlue(color2);

        int a = (int) (a1 + (a2 - a1) * factor);
        int r = (int) (r1 + (r2 - r1) * factor);
        int g = (int) (g1 + (g2 - g1) * factor);
        int b = (int) (b1 + (b2 - b1) * factor);

        return argb(a, r, g, b);
    }

    /**
     * Darken a color by a factor (0.0 = original color, 1.0 = black)
     */
    public static int darken(int color, float factor) {
        // Alpha also blends toward 0xFF. An opaque colour stays opaque, but PANEL_BG at 0.5 goes
        // from alpha 204 to 229.
        return blendColors(color, 0xFF000000, factor);
    }

    /**
     * Lighten a color by a factor (0.0 = original color, 1.0 = white)
     */
    public static int lighten(int color, float factor) {
        return blendColors(color, 0xFFFFFFFF, factor);
    }
}
