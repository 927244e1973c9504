// Stand-in for Minecraft's Element (class_364): input callbacks, all ignored by default.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    default boolean method_25400(class_11905 input) {
        return false;
    }

    default boolean method_25404(class_11908 input) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /**
     * This stub gives focus a no-op default; Minecraft's Element leaves its focus methods
     * abstract.
     */
    default void method_25365(boolean focused) {
    }

    default boolean method_25370() {
        return false;
    }
}
