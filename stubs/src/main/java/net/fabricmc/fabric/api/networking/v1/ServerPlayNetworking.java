// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Returns false if a receiver is already registered for the type. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The receiver registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public static PlayPayloadHandler<class_8710> receiverFor(class_8710.class_9154<?> type) {
        return (PlayPayloadHandler<class_8710>) RECEIVERS.get(type);
    }

    /** Only the host player's client runs in this process: its receiver gets the payload. */
    public static void send(class_3222 player, class_8710 payload) {
        class_310 client = class_310.method_1551();
        if (!player.method_5667().equals(client.method_1548().method_44717())) {
            return;
        }
        class_8710 received = PayloadTypeRegistry.playS2C().transmit(payload);
        ClientPlayNetworking.PlayPayloadHandler<class_8710> receiver = ClientPlayNetworking.receiverFor(received.method_56479());
        if (receiver != null) {
            receiver.receive(received, () -> client);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();
    }
}
