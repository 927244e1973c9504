/*
 * Draws a flat button with a one-pixel border, left-aligned text and an optional square icon
 * pinned to the right edge. Colours come from the theme and depend on field_22763 and the hover
 * state. While field_22763 is false, the background, border and text all use the disabled colours;
 * otherwise the background comes from getBackgroundColor, which subclasses may override. The
 * drawing order is background, border, text, then icon, so the icon sits on top of a long label.
 */
package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class DarkIconButton extends class_4185 {

    /**
     * Defaults used by the shorter constructor: a 12-pixel icon, text 10 pixels from the left
     * edge, and the icon 8 pixels from the right edge.
     */
    private static final int DEFAULT_ICON_SIZE          = 12;
    private static final int DEFAULT_TEXT_PADDING_LEFT   = 10;
    private static final int DEFAULT_ICON_PADDING_RIGHT  = 8;

    /**
     * May be null, in which case no icon is drawn.
     */
    private final class_2960 iconTexture;
    private final int iconSize;
    private final int textPaddingLeft;
    private final int iconPaddingRight;

    public DarkIconButton(int x, int y, int width, int height,
                          class_2561 message,
                          class_4185.class_4241 onPress,
                          class_2960 iconTexture) {
        this(x, y, width, height, message, onPress, iconTexture,
                DEFAULT_ICON_SIZE, DEFAULT_TEXT_PADDING_LEFT, DEFAULT_ICON_PADDING_RIGHT);
    }

    public DarkIconButton(int x, int y, int width, int height,
                          class_2561 message,
                          class_4185.class_4241 onPress,
                          class_2960 iconTexture,
                          int iconSize,
                          int textPaddingLeft,
                          int iconPaddingRight) {
        super(x, y, width, height, message, onPress, field_40754);
        this.iconTexture     = iconTexture;
        this.iconSize        = iconSize;
        this.textPaddingLeft = textPaddingLeft;
        this.iconPaddingRight = iconPaddingRight;
    }

    @Override
    protected void method_75752(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Hover is read once, so the background and border agree within the same frame.
        boolean hovered = method_25367();

        // ---- background ----
        int bg;
        if (!this.field_22763) {
            bg = SeamlessGuiTheme.BUTTON_BG_DISABLED; // disabled
        } else {
            bg = getBackgroundColor(hovered);
        }
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();

        g.method_25294(x, y, x + w, y + h, bg);

        // ---- border ----
        int border = this.field_22763
                ? (hovered ? SeamlessGuiTheme.BORDER_HOVER : SeamlessGuiTheme.BORDER_NORMAL)
                : SeamlessGuiTheme.BORDER_DISABLED;
        // Border strips lie inside the bounds, so text and icon padding are measured from the
        // outer edge.
        g.method_25294(x,         y,         x + w,     y + 1,     border); // top
        g.method_25294(x,         y + h - 1, x + w,     y + h,     border); // bottom
        g.method_25294(x,         y,         x + 1,     y + h,     border); // left
        g.method_25294(x + w - 1, y,         x + w,     y + h,     border); // right

        // ---- text ----
        int textColor = getTextColor();
        renderString(g, class_310.method_1551().field_1772, textColor);

        // ---- icon ----
        renderIcon(g);
    }

    /**
     * Text starts textPaddingLeft from the left and centres an 8-pixel line vertically, so a
     * 20-high button puts it at y + 6. Long labels are not clipped or trimmed here.
     */
    public void renderString(class_332 g, class_327 font, int color) {
        int textX = this.method_46426() + this.textPaddingLeft;
        int textY = this.method_46427() + (this.method_25364() - 8) / 2;
        g.method_27535(font, this.method_25369(), textX, textY, color);
    }

    private void renderIcon(class_332 g) {
        if (this.iconTexture == null) return;
        // Right-aligned: for width 100, padding 8 and size 12, the icon starts at x + 80. It is
        // vertically centred, so a 20-high button places it at y + 4.
        int iconX = this.method_46426() + this.method_25368() - this.iconPaddingRight - this.iconSize;
        int iconY = this.method_46427() + (this.method_25364() - this.iconSize) / 2;
        g.method_70845(this.iconTexture, iconX, iconY, 0, 0,
                this.iconSize, this.iconSize, 16.0f, 16.0f);
    }

    /**
     * Background while active; subclasses such as ModernButton supply their own palette.
     */
    protected int getBackgroundColor(boolean hovered) {
        return hovered ? SeamlessGuiTheme.BUTTON_BG_HOVER : SeamlessGuiTheme.BUTTON_BG_NORMAL;
    }

    /**
     * Text colour ignores hover and follows only field_22763.
     */
    private int getTextColor() {
        if (!this.field_22763) return SeamlessGuiTheme.TEXT_DISABLED;
        return SeamlessGuiTheme.TEXT_PRIMARY;
    }
}
