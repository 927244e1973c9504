// Stand-in for Minecraft's TextFieldWidget (class_342): text with max length and filter, typed into when focused.
package net.minecraft;

import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> predicate = s -> true;
    private boolean drawsBackground = true;
    private int editableColor = 0xE0E0E0;
    private int uneditableColor = 0x707070;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        if (!predicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    /** Inserts at the end, within the max length, if the result passes the filter. */
    public void method_1867(String insert) {
        // Text always goes on the end, unlike Minecraft, which inserts at the cursor and replaces
        // any selection; this stub keeps no cursor or selection.
        String result = text + insert;
        if (result.length() > maxLength) result = result.substring(0, maxLength);
        if (predicate.test(result)) text = result;
    }

    public void method_1890(Predicate<String> predicate) {
        this.predicate = predicate;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!field_22764 || !method_25370()) return false;
        method_1867(Character.toString(input.codepoint()));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Only one key is handled, deleting the last code point, whereas Minecraft's field also
        // handles cursor movement, forward delete and clipboard shortcuts.
        if (!field_22764 || !method_25370() || input.key() != 259) return false;
        if (!text.isEmpty()) {
            String result = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            if (predicate.test(result)) text = result;
        }
        return true;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (drawsBackground) {
            context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xFF000000);
        }
        int color = field_22763 ? editableColor : uneditableColor;
        context.method_25303(textRenderer, text, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, color);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, class_2561.method_43470(text));
    }
}
