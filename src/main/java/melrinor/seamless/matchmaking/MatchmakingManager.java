/*
 * Tracks hosted sessions in memory under each session's code, together with the owning host and a
 * player count. registerHostSession, removeHostSession, the expiry branch of lookupSession and a
 * five-minute sweep on a daemon thread each add or remove a session's entries in all three maps.
 * playerJoined and playerLeft touch only the counts. lookupSession runs its callbacks
 * synchronously on the caller's thread.
 */
package melrinor.seamless.matchmaking;

import melrinor.seamless.Seamless;
import melrinor.seamless.session.SessionInfo;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MatchmakingManager {

    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();

    /**
     * Holds one session code per host, so a later registration by the same host replaces that
     * host's mapping.
     */
    private final Map<UUID, String> hostSessions = new ConcurrentHashMap<>();

    private final Map<String, Integer> activePlayers = new ConcurrentHashMap<>();

    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MatchmakingManager-Cleanup");
        t.setDaemon(true);
        return t;
    });

    private static final long SESSION_EXPIRY_MINUTES = 60;

    public MatchmakingManager() {
        // Start cleanup task (runs every 5 minutes)
        cleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredSessions, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * The session's code becomes its ID and its key in all three maps. Registering the same code
     * again overwrites its entries and resets the count.
     */
    public String registerHostSession(UUID hostUuid, SessionInfo sessionInfo) {
        String sessionId = sessionInfo.getCode();
        sessions.put(sessionId, sessionInfo);
        hostSessions.put(hostUuid, sessionId);
        activePlayers.put(sessionId, 1); // Host counts as 1 player
        Seamless.LOG.debug("Registered host session: {} for host {}", sessionId, hostUuid);
        return sessionId;
    }

    /**
     * code must not be null. It is uppercased with the root locale and stripped of whitespace, so
     * " ab c123" finds session ABC123.
     */
    public void lookupSession(String code, Consumer<SessionInfo> onSuccess, Consumer<String> onError) {
        // Normalize code
        String normalized = code.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");

        SessionInfo sessionInfo = sessions.get(normalized);

        if (sessionInfo == null) {
            if (onError != null) {
                onError.accept("Session not found");
            }
            return;
        }

        // Expired sessions are removed on lookup, with their host and player entries as the sweep
        // does, and reported through onError.
        if (sessionInfo.isExpired()) {
            sessions.remove(normalized);
            activePlayers.remove(normalized);
            hostSessions.entrySet().removeIf(e -> e.getValue().equals(normalized));
            if (onError != null) {
                onError.accept("Session expired");
            }
            return;
        }

        if (onSuccess != null) {
            onSuccess.accept(sessionInfo);
        }
    }


    public void removeHostSession(UUID hostUuid) {
        String sessionId = hostSessions.remove(hostUuid);
        if (sessionId != null) {
            sessions.remove(sessionId);
            activePlayers.remove(sessionId);
            Seamless.LOG.debug("Removed host session: {} for host {}", sessionId, hostUuid);
        }
    }

    public void playerJoined(String sessionId) {
        // An unknown ID starts at 1, because compute passes null for a missing value.
        activePlayers.compute(sessionId, (k, v) -> v == null ? 1 : v + 1);
        Seamless.LOG.debug("Player joined session {} (total: {})", sessionId, activePlayers.get(sessionId));
    }


    public void playerLeft(String sessionId) {
        // The count never goes below 0: 3 becomes 2, 1 becomes 0, and a missing or zero count is
        // stored as 0, creating the entry if it is absent.
        activePlayers.compute(sessionId, (k, v) -> (v != null && v > 1) ? v - 1 : 0);
        Seamless.LOG.debug("Player left session {} (remaining: {})", sessionId, activePlayers.get(sessionId));
    }


    public int getActivePlayerCount(String sessionId) {
        return activePlayers.getOrDefault(sessionId, 0);
    }


    private void cleanupExpiredSessions() {
        // Removing through the entry set deletes the session. The lambda also drops its player
        // count and any host mapping that points at it.
        sessions.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired()) {
                String sessionId = entry.getKey();
                activePlayers.remove(sessionId);
                hostSessions.entrySet().removeIf(e -> e.getValue().equals(sessionId));
                Seamless.LOG.debug("Removed expired session: {}", sessionId);
                return true;
            }
            return false;
        });

    }

    /**
     * Nothing restarts the executor, so after this the maps still work but no sweep runs again.
     */
    public void shutdown() {
        cleanupExecutor.shutdown();
        sessions.clear();
        hostSessions.clear();
        activePlayers.clear();
    }
}
