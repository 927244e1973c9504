/*
 * Provides a shared base for screens opened from another screen. It draws the title centered near
 * the top with a short accent underline, and offers a back button. Pressing that button and any
 * other close request both return to the stored parent. Subclasses call addBackButton from their
 * own init, once the screen size is known.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.ModernButton;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public abstract class BaseScreen extends class_437 {
    protected static final int TITLE_Y = 16;
    protected static final int BACK_BUTTON_WIDTH = 90;
    protected static final int BACK_BUTTON_HEIGHT = 20;
    protected static final int PADDING = 12;
    /**
     * The screen switched to on close; it is passed on unchanged, even when null.
     */
    protected final class_437 parent;

    protected BaseScreen(class_437 parent, class_2561 title) {
        super(title);
        this.parent = parent;
    }

    protected void addBackButton() {
        // The button is centered and sits 6 pixels above the bottom edge: on an 854 by 480 screen,
        // x = (854 - 90) / 2 = 382 and y = 480 - 20 - 6 = 454. Its press calls method_25419, so
        // back and close share one path.
        int x = (field_22789 - BACK_BUTTON_WIDTH) / 2;
        int y = this.field_22790 - BACK_BUTTON_HEIGHT - 6;
        this.method_37063(ModernButton.builder(class_2561.method_43471("gui.back"), () -> this.method_25419())
                .bounds(x, y, BACK_BUTTON_WIDTH, BACK_BUTTON_HEIGHT)
                .variant(ModernButton.ButtonVariant.SECONDARY)
                .build());
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, TITLE_Y,
                SeamlessGuiTheme.TEXT_PRIMARY);
        // A 120-pixel wide, 1-pixel high accent line, centered at y 26 just below the title row.
        int lineW = 120;
        int lineX = this.field_22789 / 2 - lineW / 2;
        guiGraphics.method_25294(lineX, 26, lineX + lineW, 27,
                SeamlessGuiTheme.ACCENT_INFO);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // Without a client instance there is nothing to switch, so the close request is ignored.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }
}
