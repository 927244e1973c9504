/*
 * Starts an in-process game server through ServerHostManager and, once it is ready, picks a room
 * code, chooses the address to advertise, opens a UDP punch listener, announces the session
 * through SessionManager, may start a relay, and registers the room and analytics with the
 * backend. Control passes from startHosting into the server-ready callback and then into backend
 * callbacks. Those callbacks compare the code they captured with currentCode to notice a stop that
 * happened in between. stopHosting tears down each piece and clears the shared fields, which a
 * periodic refresh task also reads.
 */
package melrinor.seamless.hosting;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.p2p.Candidate;
import melrinor.seamless.p2p.CandidateType;
import melrinor.seamless.p2p.P2PState;
import melrinor.seamless.p2p.UdpTransport;
import melrinor.seamless.session.SessionManager;
import melrinor.seamless.session.SessionTrackingService;
import melrinor.seamless.util.PublicIpFetcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class HostController {

    private final ServerHostManager serverHostManager;
    private final SessionManager sessionManager;
    private final HttpService httpService;
    private final SessionTrackingService sessionTracking;
    /**
     * Becomes true only after the session has been announced; the refresh task checks it so that a
     * run firing after stopHosting does nothing.
     */
    private boolean hosting = false;
    /**
     * Acts as a token for the current hosting run: backend callbacks compare their captured code
     * against it, and stopHosting sets it to null.
     */
    private String currentCode;
    private UUID currentHostUuid;
    private String currentWorldName;
    /**
     * Stays null until the backend returns a session id, and stays null if session tracking fails;
     * stopHosting only ends a session and removes the active world when it is set.
     */
    private Long currentSessionId;
    private RelayConnection relayConnection;
    /** Peak players during this hosting session (for analytics). Updated on refresh; reset on stop. */
    private int peakPlayers = 0;
    private static final int ACTIVE_WORLD_REFRESH_SECONDS = 20;
    /**
     * A single static daemon thread shared by every instance, so refresh work never keeps the JVM
     * alive and tasks from different controllers run one at a time.
     */
    private static final ScheduledExecutorService REFRESH_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Seamless-ActiveWorld-Refresh");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> activeWorldRefreshTask;
    /**
     * UDP socket that answers hole-punch probes; it lives from startHosting until stopHosting
     * closes it.
     */
    private UdpTransport hostPunchTransport;

    public HostController(
            ServerHostManager serverHostManager,
            SessionManager sessionManager) {
        this(serverHostManager, sessionManager, null, null);
    }

    public HostController(
            ServerHostManager serverHostManager,
            SessionManager sessionManager,
            HttpService httpService) {
        this(serverHostManager, sessionManager, httpService, null);
    }

    public HostController(
            ServerHostManager serverHostManager,
            SessionManager sessionManager,
            HttpService httpService,
            SessionTrackingService sessionTracking) {
        this.serverHostManager = serverHostManager;
        this.sessionManager = sessionManager;
        this.httpService = httpService;
        // When no tracking service is given, one is built from httpService; if both are null,
        // analytics is disabled and only the code callback runs.
        this.sessionTracking = sessionTracking != null ? sessionTracking : (httpService != null ? new SessionTrackingService(httpService) : null);
    }

    /**
     * Returns immediately; the outcome arrives through onCodeReceived or onError, and the code is
     * delivered only after the backend steps have answered or been skipped.
     */
    public void startHosting(int requestedPort, UUID hostUuid, Consumer<String> onCodeReceived, Consumer<String> onError) {
        Seamless.LOG.debug("Starting hosting on port {}", requestedPort);

        serverHostManager.startHosting(requestedPort, () -> {
            int actualPort = serverHostManager.getPort();

            String serverAddress = serverHostManager.getServerAddress();
            // Without a server address nothing is announced, and hosting stays false.
            if (serverAddress == null) {
                if (onError != null) onError.accept("Server address unavailable");
                return;
            }

            String localIp = extractIp(serverAddress);
            String code = generateCode();

            String publicIp = PublicIpFetcher.fetchBlocking(4000);
            // A null or empty public IP falls back to the LAN address, which only peers on the
            // same network can reach.
            String ipToAdvertise = (publicIp != null && !publicIp.isEmpty()) ? publicIp : localIp;
            if (publicIp != null) {
                Seamless.LOG.debug("Using public IP for session: {}", publicIp);
            } else {
                Seamless.LOG.warn("Could not fetch public IP, advertising local IP. Joiner outside LAN may not connect.");
            }

            Seamless.LOG.debug("Hosting session {} on {}:{}", code, ipToAdvertise, actualPort);

            // Punch listener on game port + 1; falls back to an ephemeral port if that one is busy.
            int punchPort = actualPort + 1;
            // Tries game port + 1 first, so 25565 gives 25566. If that bind fails, it binds port 0
            // and reads the port the system picked. If both fail, punching is disabled and the
            // port becomes -1.
            try {
                hostPunchTransport = new UdpTransport();
                hostPunchTransport.bind(punchPort);
            } catch (Exception e) {
                try {
                    hostPunchTransport = new UdpTransport();
                    hostPunchTransport.bind(0);
                    punchPort = hostPunchTransport.getLocalPort();
                } catch (Exception e2) {
                    hostPunchTransport = null;
                    punchPort = -1;
                }
            }
            if (hostPunchTransport != null) {
                // Every datagram gets PUNCH_OK sent back to its sender, whatever it contains,
                // which lets the joiner confirm its path to the host.
                final byte[] punchOk = "PUNCH_OK".getBytes(StandardCharsets.UTF_8);
                hostPunchTransport.setPacketListenerWithSender((data, fromAddr) -> {
                    try {
                        hostPunchTransport.sendReply(punchOk, fromAddr);
                    } catch (Exception ignored) {}
                });
                // The lambda needs an effectively final copy, because punchPort may have been
                // reassigned above.
                final int finalPunchPort = punchPort;
                // The PUNCH candidate is sent from the host callback, after the session exists, so
                // the realtime channel has somewhere to deliver it.
                sessionManager.host(code, ipToAdvertise, actualPort, () -> {
                    sessionManager.getRealtimeService().sendCandidate(
                            new Candidate(CandidateType.PUNCH, ipToAdvertise, finalPunchPort));
                });
            } else {
                sessionManager.host(code, ipToAdvertise, actualPort);
            }

            // A relay is used only when the config asks for a custom relay; otherwise any earlier
            // reference is cleared.
            if (BackendConfig.useCustomRelay()) {
                relayConnection = new RelayConnection(sessionManager.getRealtimeService());
                relayConnection.startHostWithCustomRelay(BackendConfig.getRelayHost(), BackendConfig.getRelayPort(), code, actualPort);
            } else {
                relayConnection = null;
            }

            hosting = true;
            // currentCode is set before any backend call, so the stop check inside the callbacks
            // sees the right value.
            currentCode = code;
            P2PState.setHostSessionId(code);
            currentHostUuid = hostUuid;
            String worldName = serverHostManager.getWorldName();
            // A missing or empty world name is reported as "World".
            currentWorldName = (worldName == null || worldName.isEmpty()) ? "World" : worldName;
            peakPlayers = 0;

            // Create session row for analytics; when we get session id (or if no tracking), register room in backend
            if (sessionTracking != null && hostUuid != null) {
                sessionTracking.startSession(hostUuid, currentWorldName, sessionId -> {
                    // Hosting stopped before the backend answered: that session ends here and
                    // nothing more is registered or reported.
                    if (!code.equals(currentCode)) {
                        if (sessionId != null) sessionTracking.endSession(sessionId, 0);
                        return;
                    }
                    currentSessionId = sessionId;
                    // Register room in backend after the session record is saved (with session_id when present)
                    if (httpService != null) {
                        // Backslashes are escaped before quotes so the backslashes added for
                        // quotes are not doubled; a"b becomes a\"b inside the JSON string.
                        String escapedIp = ipToAdvertise != null ? ipToAdvertise.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                        String body = sessionId != null ?
                                String.format("{\"room_code\":\"%s\",\"host_id\":\"%s\",\"host_ip\":\"%s\",\"host_port\":%d,\"session_id\":%d}",
                                        code, hostUuid, escapedIp, actualPort, sessionId) :
                                String.format("{\"room_code\":\"%s\",\"host_id\":\"%s\",\"host_ip\":\"%s\",\"host_port\":%d}",
                                        code, hostUuid, escapedIp, actualPort);
                        // The on_conflict parameter asks the backend to resolve a clash on
                        // room_code, so a repeated code updates the existing row.
                        httpService.post("rooms?on_conflict=room_code", body,
                                r -> {
                                    Seamless.LOG.debug("Room registered in backend: {}", code);
                                    if (sessionId != null) {
                                        // Links the room row to the analytics session; both
                                        // outcomes are ignored.
                                        sessionTracking.setRoomSessionId(code, sessionId,
                                                () -> {},
                                                err -> {});
                                    }
                                },
                                err -> Seamless.LOG.debug("Room backend register failed: {}", err));
                    }
                    int playerCount = serverHostManager.getPlayerCount();
                    int maxPlayers = serverHostManager.getMaxPlayers();
                    // A non-positive maximum is treated as 20 before it is reported.
                    if (maxPlayers <= 0) maxPlayers = 20;
                    peakPlayers = Math.max(peakPlayers, playerCount);
                    sessionTracking.updateActiveWorld(hostUuid, currentWorldName, serverHostManager.getGamemode(), serverHostManager.getDifficulty(), playerCount, maxPlayers);
                    // Refreshing starts only on this success path; the error path below never
                    // schedules it.
                    scheduleActiveWorldRefresh();
                    if (onCodeReceived != null) onCodeReceived.accept(code);
                }, err -> {
                    // On this path currentSessionId stays null, so stopHosting later skips
                    // endSession and removeActiveWorld.
                    if (!code.equals(currentCode)) return;
                    // Still register room even if analytics fails
                    if (httpService != null) {
                        String escapedIp = ipToAdvertise != null ? ipToAdvertise.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                        String body = String.format("{\"room_code\":\"%s\",\"host_id\":\"%s\",\"host_ip\":\"%s\",\"host_port\":%d}",
                                code, hostUuid, escapedIp, actualPort);
                        httpService.post("rooms?on_conflict=room_code", body,
                                r -> Seamless.LOG.debug("Room registered in backend: {}", code),
                                err2 -> Seamless.LOG.debug("Room backend register failed: {}", err2));
                    }
                    if (onCodeReceived != null) onCodeReceived.accept(code);
                });
            } else {
                // No session tracking; still register room in backend
                if (httpService != null && hostUuid != null) {
                    String escapedIp = ipToAdvertise != null ? ipToAdvertise.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                    String body = String.format("{\"room_code\":\"%s\",\"host_id\":\"%s\",\"host_ip\":\"%s\",\"host_port\":%d}",
                            code, hostUuid, escapedIp, actualPort);
                    httpService.post("rooms?on_conflict=room_code", body,
                            r -> Seamless.LOG.debug("Room registered in backend: {}", code),
                            err -> Seamless.LOG.debug("Room backend register failed: {}", err));
                }
                if (onCodeReceived != null) onCodeReceived.accept(code);
            }
        }, error -> {
            // A server start failure only reaches onError; no fields change.
            Seamless.LOG.error("Server start failed: {}", error);
            if (onError != null) onError.accept(error);
        });
    }

    /**
     * Runs each teardown step whose resource exists, and always calls stopHosting on the server
     * manager and stop on the session manager. The refresh task is cancelled first so it cannot
     * report the world again after it has been removed.
     */
    public void stopHosting() {
        if (activeWorldRefreshTask != null) {
            activeWorldRefreshTask.cancel(false);
            activeWorldRefreshTask = null;
        }
        if (hostPunchTransport != null) {
            try { hostPunchTransport.close(); } catch (Exception ignored) {}
            hostPunchTransport = null;
        }
        if (sessionTracking != null && currentSessionId != null) {
            // peakPlayers is the highest count seen at start and at each refresh, with the end
            // count passed as recorded.
            sessionTracking.endSession(currentSessionId, peakPlayers);
            if (currentHostUuid != null && currentWorldName != null) {
                sessionTracking.removeActiveWorld(currentHostUuid, currentWorldName);
            }
        }
        // Delete room from backend
        if (httpService != null && currentCode != null) {
            // Copies the code because currentCode is set to null below, possibly before the delete
            // callback logs.
            String code = currentCode;
            // Filters the delete by room code, for example rooms?room_code=eq.3F9A1C.
            String path = "rooms?room_code=eq." + code;
            httpService.delete(path, r -> Seamless.LOG.debug("Room removed from backend: {}", code),
                    err -> Seamless.LOG.debug("Room backend delete failed: {}", err));
        }
        if (relayConnection != null) {
            relayConnection.stopHost();
            relayConnection = null;
        }
        serverHostManager.stopHosting();
        sessionManager.stop();
        hosting = false;
        currentCode = null;
        P2PState.clearHostSessionId();
        currentHostUuid = null;
        currentWorldName = null;
        currentSessionId = null;
        peakPlayers = 0;
    }

    /**
     * Cancels any earlier task so only one runs. The first run comes 20 seconds after scheduling,
     * then one every 20 seconds.
     */
    private void scheduleActiveWorldRefresh() {
        if (activeWorldRefreshTask != null) {
            activeWorldRefreshTask.cancel(false);
        }
        if (sessionTracking == null || currentHostUuid == null || currentWorldName == null) return;
        activeWorldRefreshTask = REFRESH_EXECUTOR.scheduleAtFixedRate(() -> {
            // The task can fire after stopHosting has cleared the state, so it re-checks the flag
            // and the fields before reporting.
            if (!hosting || sessionTracking == null || currentHostUuid == null || currentWorldName == null) return;
            int playerCount = serverHostManager.getPlayerCount();
            int maxPlayers = serverHostManager.getMaxPlayers();
            if (maxPlayers <= 0) maxPlayers = 20;
            peakPlayers = Math.max(peakPlayers, playerCount);
            sessionTracking.updateActiveWorld(currentHostUuid, currentWorldName, serverHostManager.getGamemode(), serverHostManager.getDifficulty(), playerCount, maxPlayers);
        }, ACTIVE_WORLD_REFRESH_SECONDS, ACTIVE_WORLD_REFRESH_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
    }

    public boolean isHosting() {
        return hosting;
    }

    public String getCurrentCode() {
        return currentCode;
    }

    private String generateCode() {
        // Takes the first six hex digits of a random UUID and uppercases them, for example 3f9a1c…
        // becomes 3F9A1C; that gives 16^6, about 16.7 million, possible codes, and uniqueness is
        // not checked.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
    }

    private String extractIp(String address) {
        int idx = address.lastIndexOf(":");
        // Cuts at the last colon only when it is not the first character; an address with no colon
        // is returned unchanged.
        if (idx > 0) return address.substring(0, idx);
        return address;
    }
}
