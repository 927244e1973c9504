/*
 * Keeps the current user's row in the backend presence resource up to date through HttpService,
 * filtered by the user's uuid. setOnline upserts an online row and, only after the server accepts
 * it, starts a daemon thread that every 30 seconds refreshes last_seen both locally through
 * userAuth and on the server. The shared running flag ties the two together: setOnline raises it,
 * and setOffline lowers it and interrupts the thread before sending the offline status. Each
 * update returns without a request when the auth object, the HTTP service or the user uuid is
 * missing.
 */
package melrinor.seamless.presence;

import melrinor.seamless.Seamless;
import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.util.JsonUtil;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages Seamless Global presence for the current user.
 * setOnline() marks the user online and starts a heartbeat; setInWorld(worldId), setIdle() and
 * setOffline() update the status; setOffline() also stops the heartbeat.
 */
public class PresenceManager {

    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_IN_WORLD = "in_world";
    public static final String STATUS_IDLE = "idle";
    public static final String STATUS_OFFLINE = "offline";

    private final UserAuth userAuth;
    private final HttpService httpService;
    /**
     * The heartbeat loop reads this both as its loop condition and after each sleep, so lowering
     * it during a sleep skips the next patch.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread heartbeatThread;

    public PresenceManager(UserAuth userAuth, HttpService httpService) {
        this.userAuth = userAuth;
        this.httpService = httpService;
    }

    /** Marks the user online and starts the heartbeat once the server accepts it. */
    public void setOnline() {
        if (userAuth == null || httpService == null) {
            return;
        }
        UUID uuid = userAuth.getUserUuid();
        if (uuid == null) {
            return;
        }
        // Raised before the request so the heartbeat started from the callback can run; if
        // setOffline lands before the response, the thread still starts but its loop sees false
        // and exits at once.
        running.set(true);
        String now = Instant.now().toString();
        String body = String.format(
                "{\"uuid\":\"%s\",\"status\":\"%s\",\"last_seen\":\"%s\"}",
                uuid, STATUS_ONLINE, now);
        // on_conflict=uuid makes the post upsert an existing row for this uuid
        httpService.post("presence?on_conflict=uuid", body,
                r -> {
                    Seamless.LOG.debug("Presence set online");
                    // Started only in the success callback, so a failed upsert leaves no
                    // heartbeat.
                    startHeartbeat();
                },
                err -> Seamless.LOG.debug("Presence set failed: {}", err));
    }

    /** Marks the user as in a world. Optionally pass a world/server identifier. */
    public void setInWorld(String worldId) {
        if (userAuth == null || httpService == null) {
            return;
        }
        UUID uuid = userAuth.getUserUuid();
        if (uuid == null) {
            return;
        }
        String now = Instant.now().toString();
        // A null worldId is sent as an empty world_id, and escaping keeps quotes in the id from
        // breaking the JSON.
        String wid = worldId != null ? JsonUtil.escape(worldId) : "";
        String body = String.format(
                "{\"uuid\":\"%s\",\"status\":\"%s\",\"world_id\":\"%s\",\"last_seen\":\"%s\"}",
                uuid, STATUS_IN_WORLD, wid, now);
        String path = "presence?uuid=eq." + uuid;
        httpService.patch(path, body,
                r -> { },
                err -> Seamless.LOG.debug("Presence in_world failed: {}", err));
    }

    /** Marks the user idle. */
    public void setIdle() {
        updateStatus(STATUS_IDLE);
    }

    /** Stops the heartbeat and marks the user offline. */
    public void setOffline() {
        // Stopping comes before the null checks, so the heartbeat ends even when no offline
        // request can be sent.
        running.set(false);
        stopHeartbeat();
        if (userAuth == null || httpService == null) {
            return;
        }
        UUID uuid = userAuth.getUserUuid();
        if (uuid == null) {
            return;
        }
        String now = Instant.now().toString();
        String body = String.format(
                "{\"status\":\"%s\",\"last_seen\":\"%s\"}",
                STATUS_OFFLINE, now);
        String path = "presence?uuid=eq." + uuid;
        httpService.patch(path, body, r -> { }, err -> { });
    }

    private void updateStatus(String status) {
        if (userAuth == null || httpService == null) {
            return;
        }
        UUID uuid = userAuth.getUserUuid();
        if (uuid == null) {
            return;
        }
        String now = Instant.now().toString();
        String body = String.format(
                "{\"status\":\"%s\",\"last_seen\":\"%s\"}",
                status, now);
        String path = "presence?uuid=eq." + uuid;
        httpService.patch(path, body, r -> { }, err -> { });
    }

    private void startHeartbeat() {
        // Ends any earlier thread so repeated successful setOnline calls leave a single heartbeat.
        stopHeartbeat();
        heartbeatThread = new Thread(() -> {
            while (running.get()) {
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    // The interrupt from stopHeartbeat lands here, so stopping takes effect at
                    // once instead of after up to 30 seconds.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!running.get()) {
                    break;
                }
                userAuth.updateLastSeen();
                if (httpService != null && userAuth.getUserUuid() != null) {
                    String now = Instant.now().toString();
                    String body = "{\"last_seen\":\"" + now + "\"}";
                    // The uuid is read again on each tick rather than captured when the thread
                    // started.
                    String path = "presence?uuid=eq." + userAuth.getUserUuid();
                    httpService.patch(path, body, r -> { }, err -> { });
                }
            }
        }, "SeamlessPresenceHeartbeat");
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    private void stopHeartbeat() {
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
    }
}
