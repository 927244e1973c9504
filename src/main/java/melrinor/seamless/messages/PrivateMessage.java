/*
 * Holds one stored private message as an immutable value. Every field is final and set only by the
 * constructor, so a change such as marking it read needs a new instance.
 */
package melrinor.seamless.messages;

import java.util.UUID;

/**
 * One row of the private_messages table. createdAt is an epoch time in milliseconds.
 */
public class PrivateMessage {
    private final long id;
    private final UUID senderUuid;
    private final UUID receiverUuid;
    private final String message;
    private final long createdAt;
    /**
     * The read flag as it was when this object was built. There is no setter, so it does not
     * follow later changes.
     */
    private final boolean read;

    public PrivateMessage(long id, UUID senderUuid, UUID receiverUuid, String message, long createdAt, boolean read) {
        this.id = id;
        this.senderUuid = senderUuid;
        this.receiverUuid = receiverUuid;
        this.message = message;
        this.createdAt = createdAt;
        this.read = read;
    }

    public long getId() {
        return id;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public UUID getReceiverUuid() {
        return receiverUuid;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isRead() {
        return read;
    }
}
