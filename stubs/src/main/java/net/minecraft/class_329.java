// Stand-in for Minecraft's InGameHud (class_329): draws nothing itself; the mod's mixin adds to its render, method_1753.
package net.minecraft;

public class class_329 {
    public void method_1753(class_332 context, class_9779 tickCounter) {
    }
}
