// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634), intermediary name.
package net.minecraft;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class class_634 extends ClientPacketListener {
    private final class_632 advancements = new class_632();

    public class_632 method_2869() { return advancements; }
}
