/*
 * Fabric common entrypoint: runs CommonClass.init, registers the codec of each of the three
 * payload types for both play directions, then installs the server packet handlers once every type
 * is registered.
 */
package melrinor.seamless;

import melrinor.seamless.networking.FabricNetworkHandler;
import melrinor.seamless.networking.payloads.FriendListPayload;
import melrinor.seamless.networking.payloads.InvitePayload;
import melrinor.seamless.networking.payloads.ModSyncPayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class SeamlessFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Seamless.LOG.debug("Initializing {} on Fabric", Seamless.MOD_NAME);
        CommonClass.init();
        // Both C2S and S2C get the same TYPE and CODEC so the payload can travel either way.
        PayloadTypeRegistry.playC2S().register(FriendListPayload.TYPE, FriendListPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FriendListPayload.TYPE, FriendListPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(InvitePayload.TYPE, InvitePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(InvitePayload.TYPE, InvitePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ModSyncPayload.TYPE, ModSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ModSyncPayload.TYPE, ModSyncPayload.CODEC);
        FabricNetworkHandler.registerServerHandlers();
    }
}
