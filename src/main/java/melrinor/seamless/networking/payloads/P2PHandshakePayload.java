/*
 * Wraps a handshake packet as a custom payload identified by seamless:p2p_handshake. It delegates
 * entirely to the packet codec, so the payload adds no bytes of its own.
 */
package melrinor.seamless.networking.payloads;

import melrinor.seamless.networking.P2PHandshakePacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries a {@link P2PHandshakePacket} as a Minecraft custom payload.
 */
public record P2PHandshakePayload(P2PHandshakePacket packet) implements CustomPacketPayload {
    /**
     * The namespace and path must match on sender and receiver for the payload to resolve to this
     * type.
     */
    public static final CustomPacketPayload.Type<P2PHandshakePayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
            "seamless", "p2p_handshake"));

    /**
     * Encoding takes packet() and writes it with the packet codec, and decoding reads a packet and
     * passes it to the record constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, P2PHandshakePayload> STREAM_CODEC =
        StreamCodec.composite(
            P2PHandshakePacketCodec.STREAM_CODEC,
            P2PHandshakePayload::packet,
            P2PHandshakePayload::new
        );

    @Override
    public CustomPacketPayload.Type<P2PHandshakePayload> type() {
        return TYPE;
    }
}
