// Stand-in for Minecraft's CustomPayload (class_8710), intermediary name of CustomPacketPayload.
package net.minecraft;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface class_8710 extends CustomPacketPayload {
    class_9154<? extends class_8710> method_56479();

    @Override
    default Type<? extends CustomPacketPayload> type() { return method_56479(); }

    /** CustomPayload.codec: a codec from a payload's own write method and buffer constructor. */
    static <B, T extends class_8710> class_9139<B, T> method_56484(class_9141<B, T> encoder, class_9142<B, T> decoder) {
        return new class_9139<>() {
            @Override
            public T decode(B buffer) { return decoder.decode(buffer); }

            @Override
            public void encode(B buffer, T value) { encoder.encode(value, buffer); }
        };
    }

    class class_9154<T extends class_8710> extends CustomPacketPayload.Type<T> {
        public class_9154(class_2960 id) { super(id); }
    }
}
