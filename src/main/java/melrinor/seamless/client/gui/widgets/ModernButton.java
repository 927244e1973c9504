package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A themed text button with centred text. Frame, hover and disabled colours come from
 * DarkIconButton; the variant picks the background while active.
 */
public class ModernButton extends DarkIconButton {
    private ButtonVariant variant;

    private ModernButton(int x, int y, int width, int height, class_2561 message, Runnable onPress,
                         ButtonVariant variant) {
        super(x, y, width, height, message, b -> onPress.run(), null);
        this.variant = variant;
    }

    public static Builder builder(class_2561 message, Runnable onPress) {
        return new Builder(message, onPress);
    }

    /**
     * Takes effect on the next frame, so it may be called every frame.
     */
    public void setVariant(ButtonVariant variant) {
        this.variant = variant;
    }

    @Override
    protected int getBackgroundColor(boolean hovered) {
        return switch (variant) {
            case PRIMARY -> hovered ? SeamlessGuiTheme.BUTTON_PRIMARY_BG_HOVER : SeamlessGuiTheme.BUTTON_PRIMARY_BG;
            case SECONDARY -> hovered ? SeamlessGuiTheme.BUTTON_BG_HOVER : SeamlessGuiTheme.BUTTON_SECONDARY_BG;
            case DANGER -> hovered ? SeamlessGuiTheme.lighten(SeamlessGuiTheme.ACCENT_OFFLINE, 0.10f)
                    : SeamlessGuiTheme.ACCENT_OFFLINE;
        };
    }

    /**
     * Centres the label instead of DarkIconButton's left inset, on the same 8 px line height.
     */
    @Override
    public void renderString(class_332 g, class_327 font, int color) {
        int textY = this.method_46427() + (this.method_25364() - 8) / 2;
        g.method_27534(font, this.method_25369(), this.method_46426() + this.method_25368() / 2, textY, color);
    }

    /**
     * Height when bounds gives none.
     */
    public enum ButtonSize {
        SMALL(18), MEDIUM(20);

        private final int height;

        ButtonSize(int height) {
            this.height = height;
        }
    }

    public enum ButtonVariant { PRIMARY, SECONDARY, DANGER }

    public static class Builder {
        private final class_2561 message;
        private final Runnable onPress;
        private int x, y, width, height;
        private ButtonSize size = ButtonSize.MEDIUM;
        private ButtonVariant variant = ButtonVariant.SECONDARY;

        private Builder(class_2561 message, Runnable onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder size(ButtonSize size) {
            this.size = size;
            return this;
        }

        public Builder variant(ButtonVariant variant) {
            this.variant = variant;
            return this;
        }

        /**
         * A height from bounds wins over the size, e.g. bounds(.., 22).size(MEDIUM) stays 22 high.
         */
        public ModernButton build() {
            return new ModernButton(x, y, width, height > 0 ? height : size.height, message, onPress, variant);
        }
    }
}
