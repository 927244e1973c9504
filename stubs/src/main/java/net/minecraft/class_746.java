// Stand-in for Minecraft's ClientPlayerEntity (class_746): only its stat handler is used.
package net.minecraft;

public class class_746 {
    private final class_3469 stats = new class_3469();

    public class_3469 method_3143() {
        return stats;
    }
}
