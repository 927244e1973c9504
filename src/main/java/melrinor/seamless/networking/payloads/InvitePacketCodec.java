/*
 * Converts InvitePacket to and from a buffer as its type enum followed by three strings. The
 * strings always come in the order code, server address, server name, whatever the type. Null is
 * written as an empty string, and decode leaves a field unassigned when it reads an empty one.
 * After a round trip, null and empty cannot be told apart.
 */
package melrinor.seamless.networking.payloads;

import melrinor.seamless.networking.InvitePacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class InvitePacketCodec {
    public static final StreamCodec<FriendlyByteBuf, InvitePacket> STREAM_CODEC =
        StreamCodec.of(InvitePacketCodec::encode, InvitePacketCodec::decode);

    private static void encode(FriendlyByteBuf buf, InvitePacket packet) {
        buf.writeEnum(packet.type);
        if (packet.code != null) {
            buf.writeUtf(packet.code);
        } else {
            buf.writeUtf("");
        }
        if (packet.serverAddress != null) {
            buf.writeUtf(packet.serverAddress);
        } else {
            buf.writeUtf("");
        }
        if (packet.serverName != null) {
            buf.writeUtf(packet.serverName);
        } else {
            buf.writeUtf("");
        }
    }

    private static InvitePacket decode(FriendlyByteBuf buf) {
        InvitePacket.Type type = buf.readEnum(InvitePacket.Type.class);
        InvitePacket packet = new InvitePacket(type);
        
        // All three strings are read before any is assigned, in the fixed order encode wrote them.
        // Skipping one would shift every later read.
        String code = buf.readUtf();
        String serverAddress = buf.readUtf();
        String serverName = buf.readUtf();
        
        if (!code.isEmpty()) {
            packet.code = code;
        }
        if (!serverAddress.isEmpty()) {
            packet.serverAddress = serverAddress;
        }
        if (!serverName.isEmpty()) {
            packet.serverName = serverName;
        }
        
        return packet;
    }
}
