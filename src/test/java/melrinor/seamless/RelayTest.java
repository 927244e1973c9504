package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.hosting.JoinController;
import melrinor.seamless.hosting.RelayConnection;
import melrinor.seamless.session.SessionInfo;
import melrinor.seamless.session.SessionManager;
import melrinor.seamless.session.realtime.OkHttpRealtimeService;
import melrinor.seamless.util.FabricServerConnector;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_3222;

/** The joiner's last stage: the custom relay, when the host's game can be reached only through it. */
class RelayTest {
    @Test
    void joinerReachesTheHostsGameThroughTheRelay() throws Exception {
        BackendFixture.start();
        // relay_port as a plain JSON number, as a hand-written backend.json may give it.
        Path config = BackendFixture.runDir.toPath().resolve("config/seamless/backend.json");
        Files.writeString(config, Files.readString(config).replaceAll("\"relay_port\":\"(\\d+)\"", "\"relay_port\":$1"));
        BackendConfig.init(config.getParent().toFile());
        class_310 client = BackendFixture.client("Bob");
        // The host's game, open to LAN, registered with the relay under its code as HostController does it.
        class_1132 game = new class_1132("World");
        game.method_3763(class_1934.field_9215, false, 0);
        new RelayConnection().startHostWithCustomRelay(BackendConfig.getRelayHost(), BackendConfig.getRelayPort(), "3F9A0C", game.method_3756());
        // The address the host advertises takes no connections (a public address without port
        // forwarding), so the direct, loopback and punch stages all fail.
        int unreachable;
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = socket.getLocalPort();
        }
        SessionManager host = new SessionManager(new OkHttpRealtimeService(BackendConfig.getBackendUrl(), BackendConfig.getAnonKey(), null));
        OkHttpRealtimeService realtime = new OkHttpRealtimeService(BackendConfig.getBackendUrl(), BackendConfig.getAnonKey(), null);
        CountDownLatch subscribed = new CountDownLatch(1);
        realtime.setOnChannelJoined(subscribed::countDown);
        JoinController joiner = new JoinController(new SessionManager(realtime));

        SessionInfo info = BackendFixture.<SessionInfo>result((r, error) -> {
            joiner.joinByCode("3f9 a0c", r, error);
            try {
                assertTrue(subscribed.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            host.host("3F9A0C", "127.0.0.1", unreachable);
        });
        // As the join screen does: the game connects to the relay stage's local address.
        FabricServerConnector.connectToServer(info.getIp(), info.getPort());
        await("the joiner in the host's game", () -> {
            client.runTasks();
            return client.serverConnection != null;
        });
        assertEquals(List.of(uuid("Bob")), game.method_3760().method_14571().stream().map(class_3222::method_5667).toList());
        host.stop();
    }
}
