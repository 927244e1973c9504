// Stand-in for Minecraft's ButtonWidget (class_4185): a widget that runs its press action when clicked.
package net.minecraft;

public abstract class class_4185 extends class_339 {
    protected static final class_7841 field_40754 = new class_7841() {
    };
    protected final class_4241 onPress;
    protected final class_7841 narrationSupplier;

    protected class_4185(int x, int y, int width, int height, class_2561 message,
                         class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.narrationSupplier = narrationSupplier;
    }

    public void method_25306() {
        if (field_22763) onPress.onPress(this);
    }

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    /** Enter or Space presses the focused button. */
    @Override
    public boolean method_25404(class_11908 input) {
        // The keypad's Enter key is not accepted and no click sound plays, unlike Minecraft's
        // pressable widgets.
        if (!field_22763 || !field_22764 || (input.key() != 257 && input.key() != 32)) return false;
        method_25306();
        return true;
    }

    @Override
    protected final void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        method_75752(context, mouseX, mouseY, delta);
    }

    protected abstract void method_75752(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Narration supplier; narration is not produced by the stand-in. */
    public interface class_7841 {
    }
}
