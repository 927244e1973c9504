/*
 * Wraps a FriendListPacket as a network payload under the seamless:friend_list id. CODEC writes
 * the packet as one JSON string through write and reads it back through the buffer constructor and
 * readPacket. STREAM_CODEC instead delegates to FriendListPacketCodec's binary form. The two wire
 * formats differ, so both ends must use the same codec. method_56479 returns TYPE, so each
 * instance reports its id.
 */
package melrinor.seamless.networking.payloads;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import melrinor.seamless.networking.FriendListPacket;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record FriendListPayload(FriendListPacket packet) implements class_8710 {
    /**
     * One Gson instance with default settings serves every read and write in this class.
     */
    private static final Gson GSON = new GsonBuilder().create();
    public static final class_8710.class_9154<FriendListPayload> TYPE = new class_8710.class_9154<>(
        class_2960.method_60655("seamless", "friend_list")
    );

    /**
     * Fabric codec: the JSON string of write and the buffer constructor.
     */
    public static final class_9139<class_2540, FriendListPayload> CODEC = class_8710.method_56484(FriendListPayload::write, FriendListPayload::new);

    /**
     * Mojang-named codec used by the NeoForge registration; the body is the packet's binary
     * encoding, not the JSON string of write/readPacket.
     */
    public static final StreamCodec<FriendlyByteBuf, FriendListPayload> STREAM_CODEC =
        StreamCodec.composite(
            FriendListPacketCodec.STREAM_CODEC,
            FriendListPayload::packet,
            FriendListPayload::new
        );
    
    public FriendListPayload(class_2540 buf) {
        // Decoding sits in a static helper because this() must be the constructor's first
        // statement, leaving no room for local code before it.
        this(readPacket(buf));
    }
    
    private static FriendListPacket readPacket(class_2540 buf) {
        // Reads the whole packet as one string. Gson maps fields and enum constants by name, so
        // renaming either breaks decoding of JSON written with the old name, and a malformed
        // string makes Gson throw.
        String json = buf.method_19772();
        return GSON.fromJson(json, FriendListPacket.class);
    }
    
    public void write(class_2540 buf) {
        // Gson omits null fields by default, so for a sync packet the null friend field is simply
        // absent from the JSON.
        buf.method_10814(GSON.toJson(packet));
    }
    
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
