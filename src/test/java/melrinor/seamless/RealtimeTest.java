/*
 * Starts the backend and Alice's client, then runs three SessionManagers over separate Realtime
 * connections: Alice's as host, a joiner in the same room, and one subscribed to another room. The
 * host and the outsider both collect every candidate they receive into strays, so any delivery
 * beyond the joiner shows up there. The joiner's SessionInfo must carry the host's address and the
 * room code. After the host stops, the joiner's candidates must still not reach it, and hosting
 * again in a new room must answer a new join.
 */
package melrinor.seamless;

import static melrinor.seamless.BackendFixture.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.p2p.Candidate;
import melrinor.seamless.p2p.CandidateType;
import melrinor.seamless.session.SessionInfo;
import melrinor.seamless.session.SessionManager;
import melrinor.seamless.session.realtime.OkHttpRealtimeService;

/** A host and a joiner in one room exchange the HOST candidate through Realtime. */
class RealtimeTest {
    @Test
    void joinerReceivesTheHostCandidateAndNobodyElseDoes() throws Exception {
        BackendFixture.start();
        BackendFixture.client("Alice");
        SessionManager host = ClientManager.getSessionManager();
        SessionManager joiner = new SessionManager(new OkHttpRealtimeService(BackendConfig.getBackendUrl(), BackendConfig.getAnonKey(), null));
        SessionManager elsewhere = new SessionManager(new OkHttpRealtimeService(BackendConfig.getBackendUrl(), BackendConfig.getAnonKey(), null));
        // The host must not hear itself, nor a member of another room hear the host.
        List<Candidate> strays = new CopyOnWriteArrayList<>();
        host.getRealtimeService().setCandidateListener(strays::add);
        elsewhere.getRealtimeService().setCandidateListener(strays::add);
        // Counts two subscriptions, the outsider's and the joiner's, so hosting waits until both
        // can hear the broadcast.
        CountDownLatch joined = new CountDownLatch(2);
        elsewhere.getRealtimeService().setOnChannelJoined(joined::countDown);
        elsewhere.getRealtimeService().subscribe("0B0B0B");
        joiner.getRealtimeService().setOnChannelJoined(joined::countDown);

        SessionInfo info = BackendFixture.<SessionInfo>result((r, error) -> {
            joiner.join("3F9A0C", r, error);
            try {
                // Hosting before the joiner is subscribed could send the candidate before anyone
                // listens for it.
                assertTrue(joined.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            host.host("3F9A0C", "127.0.0.1", 25565);
        });
        assertEquals(List.of("127.0.0.1", 25565, "3F9A0C"), List.of(info.getIp(), info.getPort(), info.getServerName()));
        assertTrue(strays.isEmpty(), strays.toString());

        // Stopped, the host stays out of the room: no reconnect joins it again. Hosting again connects anew.
        host.stop();
        // Ten sends 500 ms apart give about five seconds for a reconnect to show up; the sleep
        // runs in the loop's update clause.
        for (int i = 0; i < 10; i++, Thread.sleep(500)) joiner.getRealtimeService().sendCandidate(new Candidate(CandidateType.HOST, "127.0.0.1", 25565));
        assertTrue(strays.isEmpty(), "after stop: " + strays);
        CountDownLatch rejoined = new CountDownLatch(1);
        SessionInfo again = BackendFixture.<SessionInfo>result((r, error) -> {
            elsewhere.join("5D5D5D", r, error);
            elsewhere.getRealtimeService().setOnChannelJoined(rejoined::countDown);
            try {
                assertTrue(rejoined.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            host.host("5D5D5D", "127.0.0.1", 25566);
        });
        // The new port tells this answer apart from the first hosting's 25565.
        assertEquals(25566, again.getPort());
        host.stop();
        joiner.stop();
        elsewhere.stop();
    }
}
