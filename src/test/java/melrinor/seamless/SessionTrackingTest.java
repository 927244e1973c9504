package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.call;
import static melrinor.seamless.BackendFixture.result;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import melrinor.seamless.client.ClientManager;
import melrinor.seamless.hosting.ConnectionType;
import melrinor.seamless.hosting.HostController;
import melrinor.seamless.session.SessionTrackingService;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Hosting keeps its session, room and active world rows; a joiner adds its row to the session. */
class SessionTrackingTest {
    @Test
    void hostingTracksSessionRoomAndActiveWorldAndAJoinersRow() throws Exception {
        BackendFixture.start();
        UUID alice = uuid("Alice");
        class_310 client = BackendFixture.client("Alice");
        client.field_1724 = new class_746();
        // A space in the world name: its delete filter travels as My+World.
        client.integratedServer = new class_1132("My World");
        HostController host = ClientManager.getHostController();
        String code = BackendFixture.<String>result((r, error) -> host.startHosting(0, alice, r, error));
        int port = client.integratedServer.method_3756();

        List<Map<String, Object>> sessions = sql("select id, host_uuid, world_name from sessions");
        assertEquals(1, sessions.size());
        Long id = (Long) sessions.get(0).get("id");
        assertEquals(Map.of("id", id, "host_uuid", alice, "world_name", "My World"), sessions.get(0));
        // The room advertises the address the public-IP service saw.
        await("room with its session", () -> sql("select host_id, host_ip, host_port, session_id from rooms where room_code = ?", code)
                .equals(List.of(Map.of("host_id", alice, "host_ip", "127.0.0.1", "host_port", port, "session_id", id))));
        await("active world", () -> sql("select * from active_worlds where host_uuid = ? and world_name = 'My World'"
                + " and gamemode is not null and difficulty is not null", alice).size() == 1);

        // The joiner's part, as JoinController does it: the session by room code, then its row.
        SessionTrackingService joiner = new SessionTrackingService(BackendFixture.http());
        assertEquals(id, BackendFixture.<Long>result((r, error) -> joiner.getSessionIdByRoomCode(code, r, error)));
        call((done, error) -> joiner.addSessionPlayer(id, uuid("Bob"), ConnectionType.DIRECT, done, error));
        assertEquals(List.of(Map.of("session_id", id, "uuid", uuid("Bob"), "connection_type", "direct")),
                sql("select session_id, uuid, connection_type from session_players"));

        host.stopHosting();
        await("session ended, room and active world removed", () -> sql("select * from rooms").isEmpty()
                && sql("select * from active_worlds").isEmpty()
                && sql("select * from sessions where ended_at is not null and peak_players = 0").size() == 1);

        // Stopped before the backend answers the session start: that session ends too.
        host.startHosting(0, alice, c -> {}, error -> {});
        host.stopHosting();
        await("the late session ended", () -> sql("select * from sessions").size() == 2 && sql("select * from sessions where ended_at is null").isEmpty());

        // The server stops on its own while hosting (the world is left): hosting the next world starts it.
        BackendFixture.<String>result((r, error) -> host.startHosting(0, alice, r, error));
        client.integratedServer.shutdown();
        client.integratedServer = new class_1132("Next World");
        BackendFixture.<String>result((r, error) -> host.startHosting(0, alice, r, error));
    }
}
