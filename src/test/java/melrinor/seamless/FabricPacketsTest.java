/*
 * Runs the shared PacketJobs checks over Fabric networking. Setup enters a world, runs the Fabric
 * entrypoint and registers the client handlers. send then routes each packet through
 * FabricNetworkHandler.sendToServer, and sendAs hands a FriendListPayload straight to the server
 * receiver as a chosen player.
 */
package melrinor.seamless;

import org.junit.jupiter.api.BeforeAll;

import melrinor.seamless.networking.FabricNetworkHandler;
import melrinor.seamless.networking.FriendListPacket;
import melrinor.seamless.networking.InvitePacket;
import melrinor.seamless.networking.ModSyncPacket;
import melrinor.seamless.networking.payloads.FriendListPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The packet jobs on Fabric: payload types and handlers registered by the entrypoints. */
class FabricPacketsTest extends PacketJobs {
    @BeforeAll
    static void load() throws Exception {
        enterWorld();
        new SeamlessFabric().onInitialize();
        FabricNetworkHandler.registerClientHandlers(); // as SeamlessClient.onInitializeClient does
    }

    @Override
    void send(Object packet) {
        // The pattern switch picks the sendToServer overload for each packet's type. Anything that
        // is not a friend-list or invite packet is cast to ModSyncPacket.
        switch (packet) {
            case FriendListPacket p -> FabricNetworkHandler.sendToServer(p);
            case InvitePacket p -> FabricNetworkHandler.sendToServer(p);
            default -> FabricNetworkHandler.sendToServer((ModSyncPacket) packet);
        }
    }

    @Override
    void sendAs(class_3222 player, FriendListPacket packet) {
        // The client is skipped here: the context reports the given player, so the packet counts
        // as sent by someone other than the local client.
        ServerPlayNetworking.receiverFor(FriendListPayload.TYPE).receive(new FriendListPayload(packet), new ServerPlayNetworking.Context() {
            public MinecraftServer server() { return client.integratedServer; }

            public class_3222 player() { return player; }
        });
    }

    @Override
    int serverMods() {
        return 1; // java, minecraft and fabricloader are left out
    }
}
