// Stand-in for Minecraft's ServerGamePacketListenerImpl: sends payloads to a pluggable sink.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    public Consumer<CustomPacketPayload> sink;

    public void send(CustomPacketPayload payload) {
        if (sink != null) sink.accept(payload);
    }
}
