// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    /** Where send() hands payloads for the server; nothing is sent while it is null. */
    public static volatile Consumer<class_8710> sendHook;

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

    public static void send(class_8710 payload) {
        Consumer<class_8710> hook = sendHook;
        if (hook != null) {
            hook.accept(payload);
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
