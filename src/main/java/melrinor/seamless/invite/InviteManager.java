/*
 * Keeps an in-memory map from each generated invite code to the server address and name it was
 * created for. Lookups and removals pass input through InviteCode.normalize first, so spacing and
 * letter case do not matter. Expired entries are dropped either when getInviteInfo meets them or
 * by a background sweep every five minutes. shutdown stops that sweep and empties the map.
 */
package melrinor.seamless.invite;

import melrinor.seamless.Seamless;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class InviteManager {

    private final Map<String, InviteInfo> activeInvites = new ConcurrentHashMap<>();

    /**
     * A daemon thread, so a pending sweep does not keep the JVM alive. The map is concurrent
     * because this thread and callers use it at the same time.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "InviteManager-Cleanup");
        t.setDaemon(true);
        return t;
    });


    private static final long INVITE_EXPIRY_MINUTES = 60;

    public InviteManager() {
        // Start cleanup task (runs every 5 minutes)
        cleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredInvites, 5, 5, TimeUnit.MINUTES);
    }

    public String createInvite(String serverAddress, String serverName) {
        String code = InviteCode.generate();
        InviteInfo info = new InviteInfo(code, serverAddress, serverName, System.currentTimeMillis());
        // A generated code is already uppercase and valid, so it is stored as-is. A repeated code
        // replaces the earlier entry.
        activeInvites.put(code, info);
        Seamless.LOG.debug("Created invite code {} for server {}", code, serverAddress);
        return code;
    }

    public InviteInfo getInviteInfo(String code) {
        String normalized = InviteCode.normalize(code);
        if (normalized == null) return null;

        InviteInfo info = activeInvites.get(normalized);
        if (info == null) return null;


        // An expired entry found here is removed immediately instead of waiting up to five minutes
        // for the sweep. The caller gets null, just as for an unknown code.
        if (info.isExpired()) {
            activeInvites.remove(normalized);
            return null;
        }

        return info;
    }

    public void removeInvite(String code) {
        String normalized = InviteCode.normalize(code);
        if (normalized != null) {
            activeInvites.remove(normalized);
            Seamless.LOG.debug("Removed invite code {}", normalized);
        }
    }


    private void cleanupExpiredInvites() {
        // Removing through the entry set deletes each expired invite from the map while iterating.
        activeInvites.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired()) {
                Seamless.LOG.debug("Removed expired invite code {}", entry.getKey());
                return true;
            }
            return false;
        });
    }

    public void shutdown() {
        cleanupExecutor.shutdown();
        activeInvites.clear();
    }

    public static class InviteInfo {
        private final String code;
        private final String serverAddress;
        private final String serverName;
        private final long createdAt;

        public InviteInfo(String code, String serverAddress, String serverName, long createdAt) {
            this.code = code;
            this.serverAddress = serverAddress;
            this.serverName = serverName;
            this.createdAt = createdAt;
        }

        public String getCode() {
            return code;
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public String getServerName() {
            return serverName;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public boolean isExpired() {
            // Age is counted in whole, truncated minutes. At 60 min 59 s, ageMinutes is 60, which
            // is not above the limit, so an invite stays live until its 61st minute begins.
            long ageMinutes = (System.currentTimeMillis() - createdAt) / (60 * 1000);
            return ageMinutes > INVITE_EXPIRY_MINUTES;
        }


        public String getInviteLink() {
            return "minecraft://join?code=" + code;
        }
    }
}
