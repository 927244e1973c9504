// Stand-in for Minecraft's ClientPacketListener: sends payloads to a pluggable sink.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    public Consumer<CustomPacketPayload> sink;

    public void send(CustomPacketPayload payload) {
        if (sink != null) sink.accept(payload);
    }
}
