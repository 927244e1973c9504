// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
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

    /** The integrated server receives it as the host player's payload, as the game does for the host. */
    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        MinecraftServer server = client.method_1576();
        class_3222 player = server.method_3760().method_14602(client.method_1548().method_44717());
        class_8710 received = PayloadTypeRegistry.playC2S().transmit(payload);
        ServerPlayNetworking.PlayPayloadHandler<class_8710> receiver = ServerPlayNetworking.receiverFor(received.method_56479());
        if (receiver != null) {
            receiver.receive(received, new ServerPlayNetworking.Context() {
                public MinecraftServer server() { return server; }

                public class_3222 player() { return player; }
            });
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
