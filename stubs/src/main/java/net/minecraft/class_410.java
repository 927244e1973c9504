// Stand-in for Minecraft's ConfirmScreen (class_410): a message with yes/no buttons feeding a callback.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer callback;
    protected final class_2561 message;
    protected final class_2561 yesText;
    protected final class_2561 noText;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message,
                     class_2561 yesText, class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int y = field_22790 / 6 + 96;
        method_37063(new Plain(field_22789 / 2 - 105, y, 100, 20, yesText, b -> callback.accept(true)));
        method_37063(new Plain(field_22789 / 2 + 5, y, 100, 20, noText, b -> callback.accept(false)));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** A plain button showing its message. */
    private static final class Plain extends class_4185 {
        Plain(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
            // The same fill is drawn whether the button is hovered, focused or inactive, unlike
            // Minecraft's buttons, which switch textures for these states.
            context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xFF404040);
            context.method_27534(class_310.method_1551().field_1772, method_25369(),
                    method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, 0xFFFFFF);
        }
    }
}
