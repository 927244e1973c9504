// Stand-in for NeoForge's PayloadRegistrar: records each payload registration and delivers payloads to the other side's handler.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One playBidirectional call. */
    private record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
            IPayloadHandler<?> clientHandler, IPayloadHandler<?> serverHandler) {
    }

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler) {
        REGISTRATIONS.add(new Registration(type, codec, clientHandler, serverHandler));
        return this;
    }

    /**
     * What the other side does with a payload sent to it: encoded with the registered codec and
     * decoded again, then handed to the server's handler (toServer) or the client's, with a context
     * whose player is the given one and whose work runs on the given thread.
     */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload, boolean toServer, Player player, Executor thread) {
        Registration registration = REGISTRATIONS.stream().filter(r -> r.type().equals(payload.type())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Payload type not registered: " + payload.type()));
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registration.codec();
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encode(out, payload);
        CustomPacketPayload received = codec.decode(new FriendlyByteBuf(out.toByteArray()));
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) (toServer
                ? registration.serverHandler() : registration.clientHandler());
        handler.handle(received, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, thread); }

            @Override
            public Player player() { return player; }
        });
    }
}
