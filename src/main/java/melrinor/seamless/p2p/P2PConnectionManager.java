/*
 * Drives one peer connection attempt. start binds the UDP socket and creates the PunchEngine,
 * addRemoteCandidate collects peer addresses, and startPunch begins sending to them. checkTimeout
 * moves to relay mode once punching lasts past PUNCH_TIMEOUT. start must run before startPunch,
 * which otherwise throws NullPointerException on the unset punchEngine. checkTimeout must be
 * called repeatedly by the owner, since nothing here schedules it.
 */
package melrinor.seamless.p2p;

import melrinor.seamless.Seamless;
import melrinor.seamless.p2p.relay.RelayTransport;
import melrinor.seamless.session.realtime.RealtimeService;

import java.util.ArrayList;
import java.util.List;

public class P2PConnectionManager {

    private ConnectionState state = ConnectionState.IDLE;

    private final CandidateManager candidateManager = new CandidateManager();
    private final NatDetector natDetector = new NatDetector();
    private final UdpTransport transport = new UdpTransport();

    private PunchEngine punchEngine;
    private final RelayTransport relay;

    private long punchStartTime;
    /**
     * checkTimeout compares it strictly, so the switch happens only once more than 6000 ms have
     * passed.
     */
    private static final long PUNCH_TIMEOUT = 6000;   // 6 seconds timeout

    /**
     * Candidates are only appended here, and this same list object is handed to the punch thread.
     */
    private final List<Candidate> remoteCandidates = new ArrayList<>();

    /** Relay mode sends through this realtime service. */
    public P2PConnectionManager(RealtimeService realtime) {
        relay = new RelayTransport(realtime);
    }

    public void start(int localPort) throws Exception {
        state = ConnectionState.SIGNALING;
        // The socket must be bound before PunchEngine sends through it, because send on an unbound
        // transport throws NullPointerException.
        transport.bind(localPort);
        punchEngine = new PunchEngine(transport);
    }

    public void checkTimeout() {

        // Example: punching starts at t=10000 ms; a call at t=16001 sees 6001 > 6000 and switches
        // to RELAY. Later calls do nothing because state is no longer PUNCHING.
        if (state == ConnectionState.PUNCHING &&
            System.currentTimeMillis() - punchStartTime > PUNCH_TIMEOUT) {

            Seamless.LOG.debug("Punch failed → switching to RELAY");

            state = ConnectionState.RELAY;
            activateRelay();
        }
    }

    private void activateRelay() {
        relay.setPacketListener(packet -> {});
        Seamless.LOG.debug("Relay mode active");
    }

    public void addRemoteCandidate(Candidate candidate) {
        remoteCandidates.add(candidate);
    }

    public void startPunch() {
        state = ConnectionState.PUNCHING;
        // The start time is taken before the punch thread starts, so the 6 s window covers the
        // roughly 2 s sending run and some waiting after it.
        punchStartTime = System.currentTimeMillis();

        punchEngine.startPunch(remoteCandidates);
    }

    public ConnectionState getState() {
        return state;
    }
}
