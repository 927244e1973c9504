// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): disconnect records the reason and runs a hook.
package net.minecraft;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class class_3244 extends ServerGamePacketListenerImpl {
    public Runnable onDisconnect;
    public class_2561 disconnectReason;

    public void method_52396(class_2561 reason) {
        disconnectReason = reason;
        if (onDisconnect != null) onDisconnect.run();
    }
}
