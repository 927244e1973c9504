// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    /** Where send() hands payloads for a player's client; nothing is sent while it is null. */
    public static volatile BiConsumer<class_3222, class_8710> sendHook;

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

    public static void send(class_3222 player, class_8710 payload) {
        BiConsumer<class_3222, class_8710> hook = sendHook;
        if (hook != null) {
            hook.accept(player, payload);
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
