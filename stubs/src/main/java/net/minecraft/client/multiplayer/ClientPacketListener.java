// Stand-in for Minecraft's ClientPacketListener: sends payloads to the integrated server as the host player, as the game does for the host.
package net.minecraft.client.multiplayer;

import net.minecraft.class_310;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    public void send(CustomPacketPayload payload) {
        class_310 client = class_310.method_1551();
        MinecraftServer server = client.getSingleplayerServer();
        PayloadRegistrar.deliver(payload, true, server.getPlayerList().getPlayer(client.method_1548().method_44717()), server::execute);
    }
}
