package melrinor.seamless.friends;

import java.util.UUID;

/**
 * Represents a friend request between two players.
 */
public class FriendRequest {
    private final long id;
    private final UUID requesterUuid;
    private final UUID receiverUuid;
    private final String status;
    private final long createdAt;

    public FriendRequest(long id, UUID requesterUuid, UUID receiverUuid, String status, long createdAt) {
        this.id = id;
        this.requesterUuid = requesterUuid;
        this.receiverUuid = receiverUuid;
        // A null status is stored as "pending", so isPending() is true for such a request. Any
        // string other than the three checked values makes isPending, isAccepted and isBlocked all
        // false.
        this.status = status != null ? status : "pending";
        this.createdAt = createdAt;
    }

    public long getId() {
        return id;
    }

    public UUID getRequesterUuid() {
        return requesterUuid;
    }

    public UUID getReceiverUuid() {
        return receiverUuid;
    }

    public String getStatus() {
        return status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Checks if the request is pending.
     */
    public boolean isPending() {
        // The literal is on the left, so the check is null-safe. It is also case-sensitive:
        // "Pending" does not count.
        return "pending".equals(status);
    }

    /**
     * Checks if the request is accepted.
     */
    public boolean isAccepted() {
        return "accepted".equals(status);
    }

    /**
     * Checks if the request is blocked.
     */
    public boolean isBlocked() {
        return "blocked".equals(status);
    }
}
