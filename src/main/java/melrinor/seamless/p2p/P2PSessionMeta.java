/*
 * Holds one session's description in final fields. The constructor throws NullPointerException,
 * naming the field, for a null sessionId, role or candidates, while playerUuid may be null.
 */
package melrinor.seamless.p2p;

import java.util.List;
import java.util.Objects;

/**
 * Metadaten einer P2P-Sitzung: Session-ID, Rolle, Spieler-UUID, Kandidaten und Zeitstempel.
 */
public final class P2PSessionMeta {

    private final String sessionId;
    private final P2PRole role;
    private final String playerUuid;
    /**
     * Stored and returned as the same list reference, so changes made to that list elsewhere show
     * through getCandidates.
     */
    private final List<Candidate> candidates;
    /**
     * Taken as given, with no range or clock check.
     */
    private final long timestampMs;

    public P2PSessionMeta(String sessionId, P2PRole role, String playerUuid, List<Candidate> candidates, long timestampMs) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.role = Objects.requireNonNull(role, "role");
        this.playerUuid = playerUuid;
        this.candidates = Objects.requireNonNull(candidates, "candidates");
        this.timestampMs = timestampMs;
    }

    public String getSessionId() {
        return sessionId;
    }

    public P2PRole getRole() {
        return role;
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }

    public long getTimestampMs() {
        return timestampMs;
    }
}
