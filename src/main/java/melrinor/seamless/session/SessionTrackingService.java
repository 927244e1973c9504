/*
 * Records hosting activity on the backend through asynchronous HttpService calls whose paths name
 * a table plus column filters such as id=eq.N. startSession creates a sessions row and reports its
 * id. setRoomSessionId stores that id on a rooms row, getSessionIdByRoomCode reads it back, and
 * addSessionPlayer, leaveSessionPlayer and endSession filter on it. active_worlds rows are kept
 * separately per host and world name. JSON bodies are built with String.format, with free text
 * passed through JsonUtil.escape and filter values in paths through JsonUtil.urlEncode.
 */
package melrinor.seamless.session;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.hosting.ConnectionType;
import melrinor.seamless.util.JsonUtil;
import melrinor.seamless.util.VersionUtil;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports session creation and player join/leave to Seamless Global.
 */
public class SessionTrackingService {

    /**
     * Matches the first "id" key followed by digits, e.g. [{"id":42,"host_uuid":...}] gives 42; a
     * key like "session_id" does not match because the quote must come right before id.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    private final HttpService httpService;

    public SessionTrackingService(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Create a session row on Seamless Global (sessions table).
     * Sends host_uuid, world_name, mc_version, mod_version.
     */
    public void startSession(UUID hostUuid, String worldName, Consumer<Long> onSessionId, Consumer<String> onError) {
        String mcVer = JsonUtil.escape(VersionUtil.getMcVersion());
        String modVer = JsonUtil.escape(VersionUtil.getModVersion());
        // A null world name is sent as an empty string; the version strings are escaped the same
        // way.
        String wName = JsonUtil.escape(worldName != null ? worldName : "");
        String body = String.format(
                "{\"host_uuid\":\"%s\",\"world_name\":\"%s\",\"mc_version\":\"%s\",\"mod_version\":\"%s\"}",
                hostUuid, wName, mcVer, modVer);
        httpService.postWithRepresentation("sessions", body,
                response -> {
                    Long id = parseFirstId(response);
                    // When no id can be found, neither callback runs, so a caller waiting on
                    // onSessionId gets no signal.
                    if (id != null && onSessionId != null) {
                        onSessionId.accept(id);
                    }
                },
                err -> {
                    Seamless.LOG.warn("Failed to create session: {}", err);
                    if (onError != null) {
                        onError.accept(err);
                    }
                });
    }

    /**
     * Mark the session as ended (sets ended_at to now) and store peak_players.
     */
    public void endSession(long sessionId, int peakPlayers) {
        // ended_at is the ISO-8601 text of Instant.now(), and peak_players is written as a bare
        // JSON number.
        String body = String.format(
                "{\"ended_at\":\"%s\",\"peak_players\":%d}",
                Instant.now().toString(), peakPlayers);
        String path = "sessions?id=eq." + sessionId;
        httpService.patch(path, body,
                r -> { },
                err -> Seamless.LOG.debug("endSession patch failed: {}", err));
    }

    /**
     * Add a player to session_players (session_id, uuid).
     * Sends connection_type, lowercased, when provided.
     */
    public void addSessionPlayer(long sessionId, UUID joinerUuid, ConnectionType connectionType,
                                 Runnable onSuccess, Consumer<String> onError) {
        // The enum constant name is lowercased, so a constant named ABC_DEF is stored as abc_def;
        // with a null type the connection_type key is left out altogether.
        String body = connectionType != null
                ? String.format(
                "{\"session_id\":%d,\"uuid\":\"%s\",\"connection_type\":\"%s\"}",
                sessionId, joinerUuid, connectionType.name().toLowerCase())
                : String.format("{\"session_id\":%d,\"uuid\":\"%s\"}", sessionId, joinerUuid);
        httpService.post("session_players", body,
                r -> { if (onSuccess != null) onSuccess.run(); },
                err -> {
                    Seamless.LOG.warn("Failed to add session player: {}", err);
                    if (onError != null) {
                        onError.accept(err);
                    }
                });
    }

    /**
     * Mark a player as left (set left_at = now) for a session.
     */
    public void leaveSessionPlayer(long sessionId, UUID joinerUuid) {
        String now = Instant.now().toString();
        String body = "{\"left_at\":\"" + now + "\"}";
        // Both filters are needed so that only this player's row in this session gets left_at, and
        // not their rows in other sessions.
        String path = "session_players?session_id=eq." + sessionId + "&uuid=eq." + joinerUuid;
        httpService.patch(path, body,
                r -> { },
                err -> Seamless.LOG.debug("leaveSessionPlayer patch failed: {}", err));
    }

    /**
     * Add or update a row in active_worlds.
     * Upserts using (host_uuid, world_name) unique key.
     */
    public void updateActiveWorld(UUID hostUuid, String worldName, String gamemode, String difficulty,
                                  int playerCount, int maxPlayers) {
        String body = String.format(
                "{\"host_uuid\":\"%s\",\"world_name\":\"%s\",\"gamemode\":\"%s\",\"difficulty\":\"%s\",\"player_count\":%d,\"max_players\":%d}",
                hostUuid, JsonUtil.escape(worldName), JsonUtil.escape(gamemode),
                JsonUtil.escape(difficulty), playerCount, maxPlayers);
        // Because the conflict target is the (host_uuid, world_name) pair, calling this again for
        // the same world refreshes its counts instead of adding a row.
        httpService.post("active_worlds?on_conflict=host_uuid,world_name", body,
                r -> { },
                err -> Seamless.LOG.debug("updateActiveWorld failed: {}", err));
    }

    /**
     * Remove the active_worlds row for this host and world.
     */
    public void removeActiveWorld(UUID hostUuid, String worldName) {
        // A null world name filters on an empty name, and urlEncode keeps spaces or & in the name
        // from splitting the query string.
        String path = "active_worlds?host_uuid=eq." + hostUuid + "&world_name=eq." + JsonUtil.urlEncode(worldName != null ? worldName : "");
        httpService.delete(path,
                r -> { },
                err -> Seamless.LOG.debug("removeActiveWorld failed: {}", err));
    }

    /**
     * Fetch the session id for a room code; passes null when none is found.
     */
    public void getSessionIdByRoomCode(String roomCode, Consumer<Long> onSessionId, Consumer<String> onError) {
        // select=session_id limits the returned rows to that one column, which is all
        // parseSessionIdFromRooms looks for.
        String path = "rooms?room_code=eq." + JsonUtil.urlEncode(roomCode) + "&select=session_id";
        httpService.get(path,
                response -> {
                    Long id = parseSessionIdFromRooms(response);
                    // Unlike startSession, a missing id is still delivered, as null.
                    if (onSessionId != null) {
                        onSessionId.accept(id);
                    }
                },
                err -> {
                    if (onError != null) {
                        onError.accept(err);
                    }
                });
    }

    /**
     * Set session_id on the room with this code so clients can get it via getSessionIdByRoomCode.
     */
    public void setRoomSessionId(String roomCode, long sessionId, Runnable onSuccess, Consumer<String> onError) {
        // The id is written as a bare number, e.g. {"session_id":7}, which is the form
        // parseSessionIdFromRooms expects to read back.
        String body = "{\"session_id\":" + sessionId + "}";
        String path = "rooms?room_code=eq." + JsonUtil.urlEncode(roomCode != null ? roomCode : "");
        httpService.patch(path, body,
                r -> { if (onSuccess != null) onSuccess.run(); },
                err -> {
                    Seamless.LOG.debug("setRoomSessionId failed: {}", err);
                    if (onError != null) {
                        onError.accept(err);
                    }
                });
    }

    private static Long parseFirstId(String json) {
        // Null or blank responses yield null without running the matcher.
        if (json == null || json.isBlank()) {
            return null;
        }
        Matcher m = ID_PATTERN.matcher(json);
        // Long.parseLong throws NumberFormatException if the digit run exceeds the long range.
        return m.find() ? Long.parseLong(m.group(1)) : null;
    }

    /** Parse first session_id from rooms array e.g. [{"session_id":5}] */
    private static Long parseSessionIdFromRooms(String json) {
        // An empty array short-circuits to null; other bodies with no session_id, such as "[ ]",
        // also end as null through a failed find.
        if (json == null || json.isBlank() || json.equals("[]")) {
            return null;
        }
        Matcher m = Pattern.compile("\"session_id\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : null;
    }
}
