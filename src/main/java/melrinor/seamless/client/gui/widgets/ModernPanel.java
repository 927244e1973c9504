/*
 * Draws a decorative framed panel and gives the inset content rectangle that screens lay their own
 * widgets out in. The Builder collects bounds and padding, both 0 unless set, and build() creates
 * the panel. The content accessors then add the padding to the origin or take it off both sides of
 * the width.
 */
package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * A framed background panel; the content area is inset by padding on every side.
 */
public class ModernPanel extends class_339 {
    private final int padding;

    private ModernPanel(int x, int y, int width, int height, int padding) {
        // The message is empty, so the panel has no label and the narration below reports an empty
        // title.
        super(x, y, width, height, class_2561.method_43473());
        this.padding = padding;
        // Screens add the panel before the widgets on it, so it must not take their clicks.
        this.field_22763 = false;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getContentX() {
        return this.method_46426() + padding;
    }

    public int getContentY() {
        return this.method_46427() + padding;
    }

    public int getContentWidth() {
        // Padding comes off both sides. For example, width 200 with padding 10 puts content at
        // x+10 with a width of 180.
        return this.method_25368() - 2 * padding;
    }

    /**
     * The same panel InGameOverlay draws: a shadow 2 px right and 3 px down, a gradient and a
     * 1 px border.
     */
    @Override
    protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();

        // The shadow is drawn first so the body covers all of it except the strip offset 2 px
        // right and 3 px down.
        guiGraphics.method_25294(x + 2, y + 3, x + w + 2, y + h + 3, SeamlessGuiTheme.PANEL_SHADOW);
        // A vertical gradient from a slightly lighter top to a slightly darker bottom of the same
        // base colour.
        guiGraphics.method_25296(x, y, x + w, y + h,
                SeamlessGuiTheme.lighten(SeamlessGuiTheme.PANEL_BG, 0.08f),
                SeamlessGuiTheme.darken(SeamlessGuiTheme.PANEL_BG, 0.10f));

        int border = SeamlessGuiTheme.PANEL_BORDER;
        // Four 1 px strips for the top, bottom, left and right edges. They are drawn last so they
        // sit over the gradient's edges.
        guiGraphics.method_25294(x, y, x + w, y + 1, border);
        guiGraphics.method_25294(x, y + h - 1, x + w, y + h, border);
        guiGraphics.method_25294(x, y, x + 1, y + h, border);
        guiGraphics.method_25294(x + w - 1, y, x + w, y + h, border);
    }

    @Override
    protected void method_47399(class_6382 narrationElementOutput) {
        // Narrates the widget's message as the title, which is empty for a panel.
        narrationElementOutput.method_37034(class_6381.field_33788, this.method_25369());
    }

    public static class Builder {
        private int x, y, width, height, padding;

        private Builder() {
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder padding(int padding) {
            this.padding = padding;
            return this;
        }

        public ModernPanel build() {
            return new ModernPanel(x, y, width, height, padding);
        }
    }
}
