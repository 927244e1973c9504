/*
 * Plain data carrier for friend-list messages. A Type tag names the operation. The bulk operation
 * carries data in the friends list, and the single-friend operations use the friend entry. Each
 * static factory sets the tag and fills only the field its operation uses, leaving the other at
 * its default (an empty list or null). Public fields and no-arg constructors let the Gson-based
 * payload rebuild instances from JSON.
 */
package melrinor.seamless.networking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FriendListPacket {
    public enum Type {
        SYNC_FRIENDS,
        ADD_FRIEND,
        REMOVE_FRIEND,
        UPDATE_STATUS,
        REQUEST_FRIENDS
    }
    
    public Type type;
    public List<FriendData> friends;
    /**
     * Set by the add, remove and status factories; it stays null for sync and request packets.
     */
    public FriendData friend; // For single operations
    
    public static class FriendData {
        public String uuid;
        public String name;
        public boolean online;
        
        public FriendData() {}
        
        /**
         * Stores the UUID as its string form, so it travels as plain text in JSON; a null uuid
         * throws NullPointerException here.
         */
        public FriendData(UUID uuid, String name, boolean online) {
            this.uuid = uuid.toString();
            this.name = name;
            this.online = online;
        }
    }
    
    public FriendListPacket() {
        this.friends = new ArrayList<>();
    }
    
    public FriendListPacket(Type type) {
        this.type = type;
        this.friends = new ArrayList<>();
    }
    
    /**
     * Replaces the constructor's empty list with the caller's list itself, so later changes to
     * that list show in the packet.
     */
    public static FriendListPacket syncFriends(List<FriendData> friends) {
        FriendListPacket packet = new FriendListPacket(Type.SYNC_FRIENDS);
        packet.friends = friends;
        return packet;
    }
    
    public static FriendListPacket addFriend(UUID uuid, String name) {
        FriendListPacket packet = new FriendListPacket(Type.ADD_FRIEND);
        // A newly added friend is always marked offline.
        packet.friend = new FriendData(uuid, name, false);
        return packet;
    }
    
    /**
     * Removal and status updates only need the UUID, so name is sent as an empty string, and
     * removal also sends online as false.
     */
    public static FriendListPacket removeFriend(UUID uuid) {
        FriendListPacket packet = new FriendListPacket(Type.REMOVE_FRIEND);
        packet.friend = new FriendData(uuid, "", false);
        return packet;
    }
    
    public static FriendListPacket updateStatus(UUID uuid, boolean online) {
        FriendListPacket packet = new FriendListPacket(Type.UPDATE_STATUS);
        packet.friend = new FriendData(uuid, "", online);
        return packet;
    }
    
    public static FriendListPacket requestFriends() {
        return new FriendListPacket(Type.REQUEST_FRIENDS);
    }
}
