package melrinor.seamless.networking.payloads;

import melrinor.seamless.networking.ModSyncPacket;

import java.util.ArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Converts ModSyncPacket to and from a buffer. The type enum comes first and selects the body.
 * SEND_MODS carries a counted list of mod id and version pairs. MODS_MISMATCH carries two counted
 * string lists, and nothing on the wire marks which list is which except their order.
 */
public class ModSyncPacketCodec {
    public static final StreamCodec<FriendlyByteBuf, ModSyncPacket> STREAM_CODEC =
        StreamCodec.of(ModSyncPacketCodec::encode, ModSyncPacketCodec::decode);

    private static void encode(FriendlyByteBuf buf, ModSyncPacket packet) {
        buf.writeEnum(packet.type);

        if (packet.type == ModSyncPacket.Type.SEND_MODS) {
            buf.writeCollection(packet.mods, (b, mod) -> {
                b.writeUtf(mod.modId);
                b.writeUtf(mod.version);
            });
        } else if (packet.type == ModSyncPacket.Type.MODS_MISMATCH) {
            // For missing [a] and incompatible [b, c], the buffer holds count 1, "a", count 2,
            // "b", "c".
            buf.writeCollection(packet.missingMods, (b, s) -> b.writeUtf(s));
            buf.writeCollection(packet.incompatibleMods, (b, s) -> b.writeUtf(s));
        }
    }

    private static ModSyncPacket decode(FriendlyByteBuf buf) {
        ModSyncPacket.Type type = buf.readEnum(ModSyncPacket.Type.class);
        ModSyncPacket packet = new ModSyncPacket(type);

        // For any type other than these two, no list is read and the list fields keep their
        // constructor values.
        if (type == ModSyncPacket.Type.SEND_MODS) {
            packet.mods = buf.readCollection(
                ArrayList::new,
                b -> {
                    ModSyncPacket.ModInfo mod = new ModSyncPacket.ModInfo();
                    mod.modId = b.readUtf();
                    mod.version = b.readUtf();
                    return mod;
                }
            );
        } else if (type == ModSyncPacket.Type.MODS_MISMATCH) {
            // This must read missing before incompatible, the same order encode writes them.
            packet.missingMods = buf.readCollection(ArrayList::new, b -> b.readUtf());
            packet.incompatibleMods = buf.readCollection(ArrayList::new, b -> b.readUtf());
        }

        return packet;
    }
}
