// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_2540> C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_2540> S2C = new PayloadTypeRegistry<>();

    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<class_2540> playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry<class_2540> playS2C() {
        return S2C;
    }

    /**
     * Registering an id twice silently replaces its codec here, while Fabric rejects a duplicate
     * with IllegalArgumentException and returns the registered type with its codec.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        codecs.put(id, codec);
    }

    /** What the other side receives: the payload encoded with its registered codec and decoded again. */
    @SuppressWarnings("unchecked")
    public class_8710 transmit(class_8710 payload) {
        class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) codecs.get(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type not registered: " + payload.method_56479());
        }
        class_2540 out = new class_2540();
        codec.encode(out, payload);
        return codec.decode(new class_2540(out.toByteArray()));
    }
}
