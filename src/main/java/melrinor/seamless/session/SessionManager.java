package melrinor.seamless.session;

import melrinor.seamless.p2p.Candidate;
import melrinor.seamless.p2p.CandidateType;
import melrinor.seamless.session.realtime.RealtimeService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

public class SessionManager {

    private final RealtimeService realtimeService;
    private Timer hostBroadcastTimer;
    private boolean joinedToServer = false;

    public SessionManager(RealtimeService realtimeService) {
        this.realtimeService = realtimeService;
        // Connects at construction, so every instance opens a realtime connection before host or
        // join is called.
        realtimeService.connect();
    }

    public RealtimeService getRealtimeService() {
        return realtimeService;
    }

    public void host(String code, String ip, int port) {
        host(code, ip, port, null);
    }

    /**
     * @param onChannelJoinedExtra runs after the HOST candidate is sent when the channel is joined
     */
    public void host(String code, String ip, int port, Runnable onChannelJoinedExtra) {

        realtimeService.subscribe(code);

        // The same candidate is sent when the channel is joined and again every 15 s, so peers
        // that subscribe later still receive it.
        Candidate candidate = new Candidate(CandidateType.HOST, ip, port);

        // The HOST candidate is sent first, then the extra callback runs.
        realtimeService.setOnChannelJoined(() -> {
            realtimeService.sendCandidate(candidate);
            if (onChannelJoinedExtra != null) {
                onChannelJoinedExtra.run();
            }
        });

        // new Timer() runs on a non-daemon thread, so stop() must cancel it. The first repeat
        // fires 15 s after host().
        hostBroadcastTimer = new Timer();
        hostBroadcastTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        realtimeService.sendCandidate(candidate);
                    }
                },
                15_000,
                15_000
        );
    }

    public void join(String code, Consumer<SessionInfo> onSuccess, Consumer<String> onError) {
        join(code, onSuccess, onError, null);
    }

    /**
     * @param punchPortConsumer if non-null, invoked with the port of an arriving PUNCH candidate
     */
    public void join(String code, Consumer<SessionInfo> onSuccess, Consumer<String> onError,
                     Consumer<Integer> punchPortConsumer) {

        joinedToServer = false;
        realtimeService.setCandidateListener(candidate -> {

            // PUNCH candidates are consumed here and never count as a join.
            if (candidate.getType() == CandidateType.PUNCH && punchPortConsumer != null) {
                punchPortConsumer.accept(candidate.getPort());
                return;
            }

            // Only the first HOST candidate of each join calls onSuccess, and repeated broadcasts
            // are ignored.
            if (candidate.getType() == CandidateType.HOST && !joinedToServer) {
                joinedToServer = true;

                // The room code goes into the code field (the relay pairs by it) and into
                // serverName, and expiresAt is the current time.
                SessionInfo info = new SessionInfo(
                        code,
                        candidate.getIp(),
                        candidate.getPort(),
                        code,
                        System.currentTimeMillis()
                );

                onSuccess.accept(info);
            }
        });

        // The listener is registered before subscribing so it is in place when candidates start
        // arriving.
        realtimeService.subscribe(code);
    }

    /**
     * Works whether or not host() was called. The timer is cancelled before the realtime
     * connection is closed.
     */
    public void stop() {
        if (hostBroadcastTimer != null) {
            hostBroadcastTimer.cancel();
            hostBroadcastTimer = null;
        }
        if (realtimeService != null) {
            realtimeService.disconnect();
        }
    }
}
