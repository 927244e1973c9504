package melrinor.seamless.hosting;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.p2p.Candidate;
import melrinor.seamless.p2p.CandidateType;
import melrinor.seamless.p2p.PunchEngine;
import melrinor.seamless.p2p.UdpTransport;
import melrinor.seamless.session.SessionInfo;
import melrinor.seamless.session.SessionManager;
import melrinor.seamless.session.SessionTrackingService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Controller for joining sessions via code
 */
public class JoinController {
    
    /**
     * Worst case before the relay is tried: direct probe 2500 ms, localhost probe 2500 ms, punch
     * wait 2200 ms, then a TCP probe of 4000 ms, so about 2500 + 2500 + 2200 + 4000 = 11200 ms.
     */
    private static final int DIRECT_PROBE_TIMEOUT_MS = 2500;
    private static final int P2P_JOIN_TIMEOUT_SECONDS = 15;
    private static final int HOLE_PUNCH_UDP_DURATION_MS = 2200;
    private static final int HOLE_PUNCH_TCP_PROBE_MS = 4000;
    /**
     * One daemon thread shared by all instances runs both the delayed probe after punching and the
     * startP2PJoin timeout. Being a daemon, it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService P2P_TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Seamless-P2P-Timeout");
        t.setDaemon(true);
        return t;
    });
    private final SessionManager sessionManager;
    private final SessionTrackingService sessionTracking;
    private final RelayConnection relayConnection;
    /**
     * Set only by startP2PJoin and cleared when that attempt succeeds, fails or times out, or by
     * resetP2PJoinState. A second call while it is true is rejected.
     */
    private volatile boolean isP2PJoining = false;
    /**
     * Written together with currentJoinerUuid once a successful join has handed the player to
     * tracking. Both must be non-null for leaveCurrentSession to report a leave.
     */
    private volatile Long currentSessionId;
    private volatile UUID currentJoinerUuid;
    /** UDP punch port reported during the session join. -1 when unknown. */
    private volatile int lastPunchUdpPort = -1;
    
    public JoinController(SessionManager sessionManager) {
        this(sessionManager, null);
    }
    
    public JoinController(SessionManager sessionManager, SessionTrackingService sessionTracking) {
        this.sessionManager = sessionManager;
        this.sessionTracking = sessionTracking;
        // Each controller owns one RelayConnection, used by the custom relay fallback of
        // joinByCode, by startP2PJoin and by connectWithRelayFallback.
        this.relayConnection = new RelayConnection();
    }
    
    /** Resets the P2P join lock so a further join is allowed. */
    public void resetP2PJoinState() {
        // Does not cancel a pending timeout. An earlier attempt that completes later still clears
        // the flag and reports through its own callbacks.
        isP2PJoining = false;
    }

    /** Tests whether a TCP connection to ip:port succeeds within timeoutMs. */
    private static CompletableFuture<Boolean> probeTcpConnection(String host, int port, int timeoutMs) {
        // Runs on the common ForkJoin pool because no executor is given. Connect blocks for at
        // most timeoutMs, and any failure (refused, timed out, unresolved host, bad port) yields
        // false rather than an exceptional future, so callers only branch on the boolean.
        return CompletableFuture.supplyAsync(() -> {
            try {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(host, port), timeoutMs);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Tries direct connection first (probe); on success fires onSuccess with direct info. On failure runs P2P then relay. */
    private void tryDirectThenP2PThenRelay(SessionInfo sessionInfo,
            String normalizedCode,
            UUID joinerUuid,
            Long sessionId,
            Consumer<SessionInfo> onSuccess,
            Consumer<String> onError) {
        // Shared by every branch of this attempt. fireSuccess sets it once, and later callbacks
        // check it, so a slower path that finishes afterwards does nothing.
        AtomicBoolean done = new AtomicBoolean(false);
        BiConsumer<SessionInfo, ConnectionType> fireSuccess = (info, connectionType) -> {
            // compareAndSet lets exactly one path report success, even if two complete
            // concurrently.
            if (!done.compareAndSet(false, true)) {
                return;
            }
            Seamless.LOG.debug("Join succeeded via {} at {}:{}", connectionType, info.getIp(), info.getPort());
            if (sessionTracking != null && joinerUuid != null) {
                // If no id was known before joining, the id is looked up again by room code now
                // that the connection worked. onSuccess still fires on a lookup error or a null
                // id, just without registering the player.
                if (sessionId == null) {
                    sessionTracking.getSessionIdByRoomCode(normalizedCode,
                            newId -> {
                                if (newId != null) {
                                    currentSessionId = newId;
                                    currentJoinerUuid = joinerUuid;
                                    sessionTracking.addSessionPlayer(newId, joinerUuid, connectionType, () -> {}, err -> {});
                                }
                                if (onSuccess != null) onSuccess.accept(info);
                            },
                            err -> { if (onSuccess != null) onSuccess.accept(info); });
                    // Returns here because onSuccess is delivered from the lookup callback;
                    // falling through would call it twice.
                    return;
                }
                currentSessionId = sessionId;
                currentJoinerUuid = joinerUuid;
                sessionTracking.addSessionPlayer(sessionId, joinerUuid, connectionType, () -> {}, err -> {});
            }
            if (onSuccess != null) onSuccess.accept(info);
        };

        // Last resort. Without a custom relay configured, the attempt ends with an error message;
        // otherwise the relay answers with an address string of the form host:port.
        Runnable tryRelay = () -> {
            if (done.get()) return;
            if (!BackendConfig.useCustomRelay()) {
                if (onError != null) onError.accept("Verbindung fehlgeschlagen");
                return;
            }
            java.util.function.Consumer<String> onConnectSuccess = relayAddr -> {
                String[] parts = relayAddr.split(":");
                String ip = parts.length >= 1 ? parts[0] : "127.0.0.1";
                int port = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
                if (port <= 0) {
                    if (onError != null) onError.accept("Invalid relay address");
                    return;
                }
                // Keeps code, server name and expiry from the host's info but swaps in the relay's
                // address, so the caller connects to the relay.
                SessionInfo relayInfo = new SessionInfo(sessionInfo.getCode(), ip, port, sessionInfo.getServerName(), sessionInfo.getExpiresAt());
                fireSuccess.accept(relayInfo, ConnectionType.RELAY);
            };
            relayConnection.connectViaCustomRelay(BackendConfig.getRelayHost(), BackendConfig.getRelayPort(), sessionInfo.getCode(), onConnectSuccess, err -> {
                if (!done.get() && onError != null) onError.accept(err);
            });
        };

        probeTcpConnection(sessionInfo.getIp(), sessionInfo.getPort(), DIRECT_PROBE_TIMEOUT_MS)
                .thenAccept(reachable -> {
                    if (done.get()) return;
                    if (reachable) {
                        Seamless.LOG.debug("Direct connection reachable: {}:{}", sessionInfo.getIp(), sessionInfo.getPort());
                        fireSuccess.accept(sessionInfo, ConnectionType.DIRECT);
                        return;
                    }
                    if (!"127.0.0.1".equals(sessionInfo.getIp()) && sessionInfo.getPort() > 0) {
                        probeTcpConnection("127.0.0.1", sessionInfo.getPort(), DIRECT_PROBE_TIMEOUT_MS)
                                .thenAccept(localReachable -> {
                                    if (done.get()) return;
                                    if (localReachable) {
                                        Seamless.LOG.debug("Direct connection via localhost (same machine): 127.0.0.1:{}", sessionInfo.getPort());
                                        SessionInfo localInfo = new SessionInfo(sessionInfo.getCode(), "127.0.0.1", sessionInfo.getPort(), sessionInfo.getServerName(), sessionInfo.getExpiresAt());
                                        fireSuccess.accept(localInfo, ConnectionType.DIRECT);
                                        return;
                                    }
                                    Seamless.LOG.debug("Direct connection failed, trying P2P then relay");
                                    tryP2PThenRelay(sessionInfo, normalizedCode, fireSuccess, tryRelay, onError, done);
                                });
                        return;
                    }
                    Seamless.LOG.debug("Direct connection failed, trying P2P then relay");
                    tryP2PThenRelay(sessionInfo, normalizedCode, fireSuccess, tryRelay, onError, done);
                });
    }

    private void tryP2PThenRelay(SessionInfo sessionInfo,
            String normalizedCode,
            BiConsumer<SessionInfo, ConnectionType> fireSuccess,
            Runnable tryRelay,
            Consumer<String> onError,
            AtomicBoolean done) {
        // Uses the UDP port the host reported during the join, otherwise the game port + 1. For
        // example, with no reported port and game port 25565, the punch targets 25566.
        int punchPort = lastPunchUdpPort > 0 ? lastPunchUdpPort : (sessionInfo.getPort() + 1);
        tryHolePunch(sessionInfo, punchPort, done, () -> {
            if (!done.get()) {
                Seamless.LOG.debug("P2P hole punch succeeded: {}:{}", sessionInfo.getIp(), sessionInfo.getPort());
                fireSuccess.accept(sessionInfo, ConnectionType.P2P);
            }
        }, () -> {
            if (done.get()) return;
            Seamless.LOG.debug("P2P hole punch failed, trying relay");
            tryRelay.run();
        });
    }

    /** Starts UDP punching toward host on punchUdpPort, then after HOLE_PUNCH_UDP_DURATION_MS probes host TCP; calls onSuccess or onFail (no-op if already done). */
    private void tryHolePunch(SessionInfo sessionInfo,
            int punchUdpPort,
            AtomicBoolean done,
            Runnable onSuccess,
            Runnable onFail) {
        // A non-positive port fails at once without opening a socket, which leads straight to the
        // relay.
        if (punchUdpPort <= 0) {
            onFail.run();
            return;
        }
        UdpTransport joinerUdp = null;
        try {
            joinerUdp = new UdpTransport();
            // Port 0 binds an ephemeral local port, and the punch aims only at the host's single
            // PUNCH candidate.
            joinerUdp.bind(0);
            PunchEngine engine = new PunchEngine(joinerUdp);
            engine.startPunch(Collections.singletonList(new Candidate(CandidateType.PUNCH, sessionInfo.getIp(), punchUdpPort)));
        } catch (Exception e) {
            Seamless.LOG.debug("Hole punch UDP setup failed: {}", e.getMessage());
            if (joinerUdp != null) try { joinerUdp.close(); } catch (Exception ignored) {}
            onFail.run();
            return;
        }
        // Final copy so the scheduled task can close the socket once the probe finishes.
        UdpTransport toClose = joinerUdp;
        // Success is not judged by UDP replies. After letting the punch run 2200 ms, the host's
        // TCP game port is probed, and its reachability alone decides between onSuccess and
        // onFail.
        P2P_TIMER.schedule(() -> {
            try {
                probeTcpConnection(sessionInfo.getIp(), sessionInfo.getPort(), HOLE_PUNCH_TCP_PROBE_MS)
                        .thenAccept(reachable -> {
                            // Closes the punch socket before checking done, so it is released even
                            // when another path already won.
                            try { toClose.close(); } catch (Exception ignored) {}
                            if (done.get()) return;
                            if (reachable) {
                                if (onSuccess != null) onSuccess.run();
                            } else {
                                if (onFail != null) onFail.run();
                            }
                        });
            } catch (Exception e) {
                try { toClose.close(); } catch (Exception ignored) {}
                if (!done.get() && onFail != null) onFail.run();
            }
        }, HOLE_PUNCH_UDP_DURATION_MS, TimeUnit.MILLISECONDS);
    }

    public void joinByCode(String code, Consumer<SessionInfo> onSuccess, Consumer<String> onError) {
        joinByCode(code, null, onSuccess, onError);
    }
    
    public void joinByCode(String code, UUID joinerUuid, Consumer<SessionInfo> onSuccess, Consumer<String> onError) {
        // Upper-cases the code and strips all whitespace, so "ab c1 23" becomes "ABC123". This
        // form is used for both the tracking lookup and the join.
        String normalized = code.toUpperCase().replaceAll("\\s+", "");
        // Cleared first so a port from an earlier join is not reused. The join callback below sets
        // it when the host reports one; if none has arrived when punching starts, the game port +
        // 1 fallback applies.
        lastPunchUdpPort = -1;
        java.util.function.Consumer<Long> doJoinWithSessionId = sessionId -> {
            sessionManager.join(normalized, sessionInfo -> {
                tryDirectThenP2PThenRelay(sessionInfo, normalized, joinerUuid, sessionId, onSuccess, onError);
            }, onError, p2pPort -> lastPunchUdpPort = p2pPort);
        };
        // The session id is fetched before joining only when both a tracking service and a joiner
        // UUID exist. A failed lookup still proceeds with a null id, which makes fireSuccess look
        // it up again after connecting.
        if (sessionTracking != null && joinerUuid != null) {
            sessionTracking.getSessionIdByRoomCode(normalized,
                                    id -> doJoinWithSessionId.accept(id),
                                    err -> doJoinWithSessionId.accept(null));
        } else {
            doJoinWithSessionId.accept(null);
        }
    }
    
    /**
     * Leaves current session (call on disconnect)
     */
    public void leaveCurrentSession() {
        // Does nothing unless a tracked join succeeded earlier. Clearing both fields makes a
        // repeated call a no-op.
        if (sessionTracking != null && currentSessionId != null && currentJoinerUuid != null) {
            sessionTracking.leaveSessionPlayer(currentSessionId, currentJoinerUuid);
            currentSessionId = null;
            currentJoinerUuid = null;
        }
    }
    
    /**
     * Start P2P connection attempt via relay.
     * On failure call onError once.
     * Fixed timeout (15s); duplicate call while in progress is rejected with an error.
     */
    public void startP2PJoin(String sessionCode, SessionInfo sessionInfo,
                            Consumer<String> onLocalConnectAddress, Consumer<String> onError) {
        if (isP2PJoining) {
            Seamless.LOG.warn("P2P join already in progress, ignoring duplicate request for session {}", sessionCode);
            if (onError != null) {
                onError.accept("Join bereits in Bearbeitung");
            }
            return;
        }
        String normalized = sessionCode.toUpperCase().replaceAll("\\s+", "");
        // Only codes of exactly six characters after normalization pass: " abc 123" becomes
        // "ABC123" and is accepted, while "ABC12" is rejected.
        if (normalized.length() != 6) {
            if (onError != null) {
                onError.accept("Code muss 6 Zeichen lang sein");
            }
            return;
        }
        if (sessionInfo == null) {
            if (onError != null) {
                onError.accept("Keine Session-Info");
            }
            return;
        }

        isP2PJoining = true;
        // Whichever of relay success, relay error or the timeout arrives first wins, and the other
        // two turn into no-ops via compareAndSet.
        AtomicBoolean completed = new AtomicBoolean(false);

        Runnable finishWithError = () -> {
            if (!completed.compareAndSet(false, true)) return;
            isP2PJoining = false;
            if (onError != null) onError.accept("P2P timeout");
        };
        // Cancelled only on success. After an error the timer still fires but finds completed
        // already set and returns.
        ScheduledFuture<?> timeoutFuture = P2P_TIMER.schedule(finishWithError, P2P_JOIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        relayConnection.setRealtimeService(sessionManager.getRealtimeService());
        relayConnection.connectViaRelay(sessionInfo,
            relayAddr -> {
                if (!completed.compareAndSet(false, true)) return;
                timeoutFuture.cancel(false);
                isP2PJoining = false;
                if (onLocalConnectAddress != null) {
                    onLocalConnectAddress.accept(relayAddr);
                }
            },
            err -> {
                if (!completed.compareAndSet(false, true)) return;
                isP2PJoining = false;
                if (onError != null) {
                    onError.accept(err != null ? err : "P2P fehlgeschlagen");
                }
            });
    }
    
    /**
     * Attempts to connect to a session
     * Tries direct connection first, then relay if needed
     * 
     * @param sessionInfo Session information
     * @param onSuccess Called with the connection address (IP:PORT) to connect to
     * @param onError Called if connection fails
     */
    public void connectWithRelayFallback(SessionInfo sessionInfo,
                                       Consumer<String> onSuccess,
                                       Consumer<String> onError) {
        
        Seamless.LOG.debug("Attempting connection to {}:{}", sessionInfo.getIp(), sessionInfo.getPort());
        
        // First try direct connection
        String directAddress = sessionInfo.getServerAddress();
        
        // The session's server address is passed to onSuccess without any probe; the relay branch
        // below runs only when this check answers false.
        if (isDirectConnectionLikelyToWork(sessionInfo)) {
            Seamless.LOG.debug("Direct connection likely to work: {}", directAddress);
            if (onSuccess != null) {
                onSuccess.accept(directAddress);
            }
            return;
        }
        
        // Direct connection unlikely, try custom relay (cross-network)
        Seamless.LOG.debug("Direct connection unlikely, attempting relay");
        
        // Relay failures reach onError prefixed with "Connection failed: ". With no relay
        // configured, the message instead points to relay_host in config/seamless/backend.json.
        if (BackendConfig.useCustomRelay()) {
            relayConnection.connectViaCustomRelay(
                BackendConfig.getRelayHost(),
                BackendConfig.getRelayPort(),
                sessionInfo.getCode(),
                relayAddress -> {
                    Seamless.LOG.debug("Custom relay connection established: {}", relayAddress);
                    if (onSuccess != null) {
                        onSuccess.accept(relayAddress);
                    }
                },
                relayError -> {
                    Seamless.LOG.warn("Custom relay failed: {}", relayError);
                    if (onError != null) {
                        onError.accept("Connection failed: " + relayError);
                    }
                }
            );
        } else {
            if (onError != null) {
                onError.accept("Direct und P2P fehlgeschlagen. Bitte in config/seamless/backend.json einen Relay-Server (relay_host) konfigurieren.");
            }
        }
    }
    
    /**
     * Checks if direct connection will likely work.
     * Currently always true, including for loopback addresses.
     */
    private boolean isDirectConnectionLikelyToWork(SessionInfo sessionInfo) {
        String ip = sessionInfo.getIp();

        // 127.0.0.1: Gleicher Rechner (Host und Joiner) – Direkt verbinden ist gewünscht.
        if (ip.equals("127.0.0.1") || ip.equals("localhost")) {
            return true;
        }
        
        return true;
    }
}
