/*
 * Encodes a handshake as session id, client UUID and mod version, in that fixed order, with no
 * type tag. Both ends must agree on this layout. P2PHandshakePayload reuses this codec as its only
 * content.
 */
package melrinor.seamless.networking.payloads;

import melrinor.seamless.networking.P2PHandshakePacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * {@link StreamCodec} for {@link P2PHandshakePacket}. Null strings are written as empty
 * strings and read back as null.
 */
public final class P2PHandshakePacketCodec {
    public static final StreamCodec<FriendlyByteBuf, P2PHandshakePacket> STREAM_CODEC =
        StreamCodec.of(P2PHandshakePacketCodec::encode, P2PHandshakePacketCodec::decode);

    private P2PHandshakePacketCodec() {}

    private static void encode(FriendlyByteBuf buf, P2PHandshakePacket packet) {
        buf.writeUtf(packet.sessionId != null ? packet.sessionId : "");
        buf.writeUtf(packet.clientUuid != null ? packet.clientUuid : "");
        buf.writeUtf(packet.modVersion != null ? packet.modVersion : "");
    }

    private static P2PHandshakePacket decode(FriendlyByteBuf buf) {
        String sessionId = buf.readUtf();
        String clientUuid = buf.readUtf();
        String modVersion = buf.readUtf();

        // The strings are read into locals first, so the buffer is consumed in wire order before
        // the packet is built.
        P2PHandshakePacket p = new P2PHandshakePacket();
        // A packet that truly held an empty string therefore arrives with null in that field.
        p.sessionId = sessionId.isEmpty() ? null : sessionId;
        p.clientUuid = clientUuid.isEmpty() ? null : clientUuid;
        p.modVersion = modVersion.isEmpty() ? null : modVersion;
        return p;
    }
}
