/*
 * Converts FriendListPacket to and from a FriendlyByteBuf. The type enum goes first and decides
 * which body follows, so encode and decode must keep the same field order for each type. A full
 * sync carries a counted list of friend records, while add, remove and status update each carry
 * one record. Any other type carries only the enum.
 */
package melrinor.seamless.networking.payloads;

import melrinor.seamless.networking.FriendListPacket;

import java.util.ArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class FriendListPacketCodec {
    public static final StreamCodec<FriendlyByteBuf, FriendListPacket> STREAM_CODEC =
        StreamCodec.of(FriendListPacketCodec::encode, FriendListPacketCodec::decode);

    private static void encode(FriendlyByteBuf buf, FriendListPacket packet) {
        // writeEnum sends the constant's ordinal, so both sides need the same enum with its
        // constants in the same order.
        buf.writeEnum(packet.type);

        if (packet.type == FriendListPacket.Type.SYNC_FRIENDS) {
            // writeCollection writes the element count before the records, and each record is
            // uuid, then name, then the online flag.
            buf.writeCollection(packet.friends, (b, friend) -> {
                b.writeUtf(friend.uuid);
                b.writeUtf(friend.name);
                b.writeBoolean(friend.online);
            });
        } else if (packet.type == FriendListPacket.Type.ADD_FRIEND ||
                   packet.type == FriendListPacket.Type.REMOVE_FRIEND ||
                   packet.type == FriendListPacket.Type.UPDATE_STATUS) {
            // A null friend still goes out as three fields so the reader stays aligned. Decode
            // does not restore null: it yields a FriendData with empty uuid and name and online
            // set to false.
            if (packet.friend != null) {
                buf.writeUtf(packet.friend.uuid);
                buf.writeUtf(packet.friend.name);
                buf.writeBoolean(packet.friend.online);
            } else {
                buf.writeUtf("");
                buf.writeUtf("");
                buf.writeBoolean(false);
            }
        }
    }

    private static FriendListPacket decode(FriendlyByteBuf buf) {
        FriendListPacket.Type type = buf.readEnum(FriendListPacket.Type.class);
        // The packet is built from the type alone. Only the field that matches the branch below is
        // assigned, and the other keeps its constructor value.
        FriendListPacket packet = new FriendListPacket(type);

        if (type == FriendListPacket.Type.SYNC_FRIENDS) {
            // readCollection passes the decoded count to ArrayList::new as the initial capacity.
            packet.friends = buf.readCollection(
                ArrayList::new,
                b -> {
                    FriendListPacket.FriendData friend = new FriendListPacket.FriendData();
                    friend.uuid = b.readUtf();
                    friend.name = b.readUtf();
                    friend.online = b.readBoolean();
                    return friend;
                }
            );
        } else if (type == FriendListPacket.Type.ADD_FRIEND ||
                   type == FriendListPacket.Type.REMOVE_FRIEND ||
                   type == FriendListPacket.Type.UPDATE_STATUS) {
            FriendListPacket.FriendData friend = new FriendListPacket.FriendData();
            friend.uuid = buf.readUtf();
            friend.name = buf.readUtf();
            friend.online = buf.readBoolean();
            packet.friend = friend;
        }

        return packet;
    }
}
