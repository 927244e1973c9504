// Stand-in for NeoForge's PayloadRegistrar: records each payload registration for the stand-in game.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One playBidirectional call. */
    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
            IPayloadHandler<?> clientHandler, IPayloadHandler<?> serverHandler) {
    }

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    /** Every registration made through any registrar, in order. */
    public static List<Registration> registrations() {
        return Collections.unmodifiableList(REGISTRATIONS);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler) {
        REGISTRATIONS.add(new Registration(type, codec, clientHandler, serverHandler));
        return this;
    }
}
