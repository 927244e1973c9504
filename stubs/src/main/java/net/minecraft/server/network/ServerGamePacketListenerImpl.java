// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; payloads reach the client when the player is the host.
package net.minecraft.server.network;

import net.minecraft.class_310;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    /** Only the host player's client runs in this process: its handler gets the payload. */
    public void send(CustomPacketPayload payload) {
        class_310 client = class_310.method_1551();
        if (player.getGameProfile().getId().equals(client.method_1548().method_44717())) {
            // The stand-in's LocalPlayer is no Player; the client's handlers do not ask for one.
            PayloadRegistrar.deliver(payload, false, null, client::execute);
        }
    }
}
