/*
 * Runs the shared PacketJobs tests on NeoForge. Before all tests it sets Mods.neoForge, enters a
 * world and loads the NeoForge side. The overrides send each packet through NeoForgeNetworkHandler
 * and deliver friend lists as a given server player. Its own test starts hosting and checks that a
 * P2P handshake with the hosted code is accepted while one with another code is refused.
 */
package melrinor.seamless;

import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melrinor.seamless.client.ClientManager;
import melrinor.seamless.hosting.HostController;
import melrinor.seamless.networking.FriendListPacket;
import melrinor.seamless.networking.InvitePacket;
import melrinor.seamless.networking.ModSyncPacket;
import melrinor.seamless.networking.NeoForgeNetworkHandler;
import melrinor.seamless.networking.P2PHandshakePacket;
import melrinor.seamless.networking.payloads.FriendListPayload;
import net.minecraft.class_3222;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.Mods;
import standin.NeoForgeLoader;

/** The packet jobs on NeoForge, registered through the payload registration event; and the P2P handshake. */
class NeoForgePacketsTest extends PacketJobs {
    @BeforeAll
    static void load() throws Exception {
        // The NeoForge flag is set before the world is entered and the loader runs.
        Mods.neoForge = true;
        enterWorld();
        NeoForgeLoader.load();
    }

    @Override
    void send(Object packet) {
        // Pattern matching picks the typed sendToServer overload; any other type is cast to
        // P2PHandshakePacket, so an unrelated packet would throw ClassCastException.
        switch (packet) {
            case FriendListPacket p -> NeoForgeNetworkHandler.sendToServer(p);
            case InvitePacket p -> NeoForgeNetworkHandler.sendToServer(p);
            case ModSyncPacket p -> NeoForgeNetworkHandler.sendToServer(p);
            default -> NeoForgeNetworkHandler.sendToServer((P2PHandshakePacket) packet);
        }
    }

    @Override
    void sendAs(class_3222 player, FriendListPacket packet) {
        // Delivers the payload as if it came from that player, running the handler on the
        // integrated server's executor.
        PayloadRegistrar.deliver(new FriendListPayload(packet), true, player, client.integratedServer::execute);
    }

    @Override
    int serverMods() {
        return 3; // minecraft, neoforge and this one
    }

    @Test
    void handshakeWithTheHostedSessionIdIsAcceptedAndAnotherIsNot() throws Exception {
        HostController host = ClientManager.getHostController();
        String code = BackendFixture.<String>result((r, error) -> host.startHosting(0, uuid("Alice"), r, error));
        // The handshake carries the code in lowercase, yet the log reports it in uppercase, so the
        // session match ignores case.
        String ok = sent(new P2PHandshakePacket(code.toLowerCase(), uuid("Alice").toString(), "1.0.0"));
        assertTrue(ok.contains("P2PHandshake ok: sessionId=" + code + ", player=Alice"), ok);
        // A different code is reported as a mismatch naming both the expected and the received
        // code.
        String other = sent(new P2PHandshakePacket("0B0B0B", uuid("Alice").toString(), "1.0.0"));
        assertTrue(other.contains("P2PHandshake session mismatch: expected=" + code + ", got=0B0B0B, player=Alice"), other);
        host.stopHosting();
    }
}
