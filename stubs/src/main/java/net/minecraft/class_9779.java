// Stand-in for Minecraft's RenderTickCounter (class_9779): no members; ZERO is the instance passed to the HUD.
package net.minecraft;

public interface class_9779 {
    class_9779 ZERO = new class_9779() {
    };
}
