package melrinor.seamless;

import org.junit.jupiter.api.BeforeAll;

import melrinor.seamless.networking.FabricNetworkHandler;
import melrinor.seamless.networking.FriendListPacket;
import melrinor.seamless.networking.InvitePacket;
import melrinor.seamless.networking.ModSyncPacket;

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
        switch (packet) {
            case FriendListPacket p -> FabricNetworkHandler.sendToServer(p);
            case InvitePacket p -> FabricNetworkHandler.sendToServer(p);
            default -> FabricNetworkHandler.sendToServer((ModSyncPacket) packet);
        }
    }

    @Override
    int serverMods() {
        return 1; // java, minecraft and fabricloader are left out
    }
}
