/*
 * Starts the backend and Alice's client and registers her UserAuth. It then drives client services
 * against real tables: a client-log event, a report against Bob, and Alice's stats and badges,
 * read back after their rows are inserted directly. Each result is checked against the exact rows
 * or values the backend holds.
 */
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
import melrinor.seamless.logging.ClientLogService;
import melrinor.seamless.stats.PlayerStatsService.PlayerStats;

/** The client log, reporting a player, and reading stats and badges. */
class ServicesTest {
    @Test
    void clientLogReportStatsAndBadges() throws Exception {
        BackendFixture.start();
        UUID alice = uuid("Alice");
        UUID bob = uuid("Bob");
        BackendFixture.client("Alice");
        BackendFixture.register(ClientManager.getUserAuth());

        ClientManager.getClientLogService().logEvent(alice, ClientLogService.EVENT_JOIN_SUCCESS);
        // The log write finishes in the background, so the test polls for the row.
        await("client log row", () -> sql("select * from client_logs where uuid = ? and event_type = 'join_success'", alice).size() == 1);
        // The quotes in the reason must survive the request's encoding unchanged.
        call((done, error) -> ClientManager.getModerationService().reportUser(bob, "Griefed \"spawn\"", done, error));
        assertEquals(List.of(Map.of("reporter_uuid", alice, "reported_uuid", bob, "reason", "Griefed \"spawn\"")),
                sql("select reporter_uuid, reported_uuid, reason from reports"));

        // Stats and badges are kept by the backend itself.
        sql("insert into player_stats values (?, 4, 2, 3000000000, 95, 5, date '2025-01-01')", alice);
        sql("insert into badges values (3, 'Host'), (7, 'Explorer'), (9, 'Other')");
        sql("insert into player_badges values (?, 3), (?, 7)", alice, alice);
        PlayerStats stats = result((r, error) -> ClientManager.getPlayerStatsService().getPlayerStats(alice, r, error));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so playtime must arrive as a long to
        // equal 3000000000L; the date comes back as text.
        assertEquals(List.of(4, 2, 3000000000L, 95, 5, "2025-01-01"), List.of(stats.totalSessionsJoined, stats.totalSessionsHosted,
                stats.totalPlaytimeMinutes, stats.longestSessionMinutes, stats.peakPlayersHosted, stats.firstJoinDate));
        // Badge 9 has no player_badges row, so only Host and Explorer come back, in that order.
        assertEquals(List.of("Host", "Explorer"), BackendFixture.<List<String>>result((r, error) -> ClientManager.getPlayerStatsService().getPlayerBadges(alice, r, error)));
    }
}
