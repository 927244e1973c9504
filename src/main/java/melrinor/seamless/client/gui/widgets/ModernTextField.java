/*
 * Extends a text input with a themed frame drawn one pixel outside its bounds, a focus glow, and a
 * placeholder shown while the field is empty and unfocused. The frame's colours depend on focus,
 * but when method_37303 returns false the border switches to the disabled colour whatever the
 * focus. Input can be restricted either by a regex that the whole text must match or by any
 * predicate; both hand their check to method_1890.
 */
package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public class ModernTextField extends class_342 {
    /**
     * Same text as the constructor's defaultText, drawn by render itself rather than by the base
     * class.
     */
    private final class_2561 placeholder;
    private String filterPattern;

    public ModernTextField(class_327 font, int x, int y, int width, int height, class_2561 defaultText) {
        super(font, x, y, width, height, defaultText);
        this.placeholder = defaultText;

        method_1858(false);

        method_1868(SeamlessGuiTheme.TEXT_PRIMARY);

        method_1860(SeamlessGuiTheme.TEXT_SECONDARY);
    }

    /**
     * Looks up the client font on each call instead of keeping the font passed to the constructor.
     */
    private class_327 getFont() {
        return class_310.method_1551().field_1772;
    }

    @Override
    public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        boolean focused = method_25370();

        int base       = focused ? SeamlessGuiTheme.BACKGROUND_TERTIARY : SeamlessGuiTheme.BACKGROUND_SECONDARY;
        int gradTop    = SeamlessGuiTheme.lighten(base, focused ? 0.06f : 0.04f);
        int gradBottom = SeamlessGuiTheme.darken(base, focused ? 0.08f : 0.10f);
        // The gradient and border span one pixel beyond the field on every side, so the
        // surrounding layout must leave that margin.
        guiGraphics.method_25296(
                this.method_46426() - 1, this.method_46427() - 1,
                this.method_46426() + this.field_22758 + 1, this.method_46427() + this.field_22759 + 1,
                gradTop, gradBottom
        );

        int borderColor = focused
                ? SeamlessGuiTheme.BORDER_FOCUS
                : SeamlessGuiTheme.BORDER_NORMAL;
        if (!this.method_37303()) {
            borderColor = SeamlessGuiTheme.BORDER_DISABLED;
        }

        guiGraphics.method_25294(this.method_46426() - 1, this.method_46427() - 1,
                this.method_46426() + this.field_22758 + 1, this.method_46427(), borderColor);
        guiGraphics.method_25294(this.method_46426() - 1, this.method_46427() + this.field_22759,
                this.method_46426() + this.field_22758 + 1, this.method_46427() + this.field_22759 + 1, borderColor);
        guiGraphics.method_25294(this.method_46426() - 1, this.method_46427() - 1,
                this.method_46426(), this.method_46427() + this.field_22759 + 1, borderColor);
        guiGraphics.method_25294(this.method_46426() + this.field_22758, this.method_46427() - 1,
                this.method_46426() + this.field_22758 + 1, this.method_46427() + this.field_22759 + 1, borderColor);

        // The glow adds rows two pixels out above and below only; the sides get none.
        if (focused) {
            int glowColor = SeamlessGuiTheme.withAlpha(SeamlessGuiTheme.BORDER_FOCUS, 70);
            guiGraphics.method_25294(this.method_46426() - 2, this.method_46427() - 2,
                    this.method_46426() + this.field_22758 + 2, this.method_46427() - 1, glowColor);
            guiGraphics.method_25294(this.method_46426() - 2, this.method_46427() + this.field_22759 + 1,
                    this.method_46426() + this.field_22758 + 2, this.method_46427() + this.field_22759 + 2, glowColor);
        }

        // The base drawing comes after the frame, so its output sits on top of the background.
        super.method_48579(guiGraphics, mouseX, mouseY, partialTick);

        // The placeholder shows only when nothing is typed and the field lacks focus, drawn 4
        // pixels in and centred on an 8-pixel line.
        if (this.method_1882().isEmpty() && !focused) {
            int textX = this.method_46426() + 4;
            int textY = this.method_46427() + (this.field_22759 - 8) / 2;
            guiGraphics.method_27535(getFont(), placeholder, textX, textY, SeamlessGuiTheme.TEXT_TERTIARY);
        }
    }

    /**
     * String.matches requires the whole text to match: with "[0-9]*", "123" passes and "12a"
     * fails. The regex is compiled on every check, and an invalid one throws only when the check
     * first runs. A null pattern clears the stored value without calling method_1890, so any
     * earlier filter stays in place.
     */
    public void setFilterPattern(String pattern) {
        this.filterPattern = pattern;
        if (pattern != null) {
            this.method_1890(s -> s.matches(pattern));
        }
    }

    /**
     * Leaves filterPattern unchanged, so getFilterPattern keeps returning whatever regex was set
     * before.
     */
    public void setCustomFilter(Predicate<String> filter) {
        this.method_1890(filter);
    }

    public String getFilterPattern() {
        return filterPattern;
    }
}
