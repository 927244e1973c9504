/*
 * Holds one friend as a mutable record. The UUID is fixed, while the name, online flag and
 * last-seen time are changed in place by callers.
 */
package melrinor.seamless.friends;

import java.util.UUID;

/**
 * A friend of the current player. lastSeen is an epoch time in milliseconds.
 */
public class Friend {
    private final UUID uuid;
    private String name;
    private boolean online;
    /**
     * Stays 0 until updateLastSeen() is first called.
     */
    private long lastSeen;

    public Friend(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void updateLastSeen() {
        // Stamps the current wall-clock time. This is the only place the value is set.
        this.lastSeen = System.currentTimeMillis();
    }
}
