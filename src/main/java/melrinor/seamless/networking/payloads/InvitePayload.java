/*
 * Wraps an InvitePacket as a network payload under the seamless:invite id. CODEC carries it as a
 * single JSON string, written by write and parsed by readPacket through the buffer constructor.
 * STREAM_CODEC uses InvitePacketCodec's binary layout instead. Since the layouts are not
 * interchangeable, sender and receiver must pick the same codec. method_56479 hands back TYPE to
 * identify the payload.
 */
package melrinor.seamless.networking.payloads;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import melrinor.seamless.networking.InvitePacket;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record InvitePayload(InvitePacket packet) implements class_8710 {
    /**
     * A single default Gson instance handles both directions for every invite payload.
     */
    private static final Gson GSON = new GsonBuilder().create();
    public static final class_8710.class_9154<InvitePayload> TYPE = new class_8710.class_9154<>(
        class_2960.method_60655("seamless", "invite")
    );

    /**
     * Fabric codec: the JSON string of write and the buffer constructor.
     */
    public static final class_9139<class_2540, InvitePayload> CODEC = class_8710.method_56484(InvitePayload::write, InvitePayload::new);

    /**
     * Mojang-named codec used by the NeoForge registration; the body is the packet's binary
     * encoding, not the JSON string of write/readPacket.
     */
    public static final StreamCodec<FriendlyByteBuf, InvitePayload> STREAM_CODEC =
        StreamCodec.composite(
            InvitePacketCodec.STREAM_CODEC,
            InvitePayload::packet,
            InvitePayload::new
        );
    
    public InvitePayload(class_2540 buf) {
        // The static readPacket call is needed because nothing may run before this() in a
        // constructor.
        this(readPacket(buf));
    }
    
    private static InvitePacket readPacket(class_2540 buf) {
        // Field names and enum constant names become JSON keys and values. For example, a
        // joinByCode packet reads back with type JOIN_BY_CODE and only code set, since its null
        // fields were never written.
        String json = buf.method_19772();
        return GSON.fromJson(json, InvitePacket.class);
    }
    
    public void write(class_2540 buf) {
        // Null fields such as code on a CREATE_INVITE packet are left out of the string by Gson's
        // default settings.
        buf.method_10814(GSON.toJson(packet));
    }
    
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
