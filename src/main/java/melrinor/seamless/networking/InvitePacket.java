/*
 * Data carrier for invite-code messages. Two request kinds (create an invite for a server, join by
 * code) and three replies (created, valid, invalid) share one class, and the Type tag says which
 * fields mean something. Each factory fills only the fields its kind uses and leaves the rest
 * null. Public fields and a no-arg constructor let the Gson payload rebuild it.
 */
package melrinor.seamless.networking;

public class InvitePacket {
    public enum Type {
        CREATE_INVITE,
        JOIN_BY_CODE,
        INVITE_CREATED,
        INVITE_VALID,
        INVITE_INVALID
    }
    
    public Type type;
    public String code;
    public String serverAddress;
    public String serverName;
    
    public InvitePacket() {}
    
    public InvitePacket(Type type) {
        this.type = type;
    }
    
    public static InvitePacket createInvite(String serverAddress, String serverName) {
        InvitePacket packet = new InvitePacket(Type.CREATE_INVITE);
        packet.serverAddress = serverAddress;
        packet.serverName = serverName;
        return packet;
    }
    
    public static InvitePacket joinByCode(String code) {
        InvitePacket packet = new InvitePacket(Type.JOIN_BY_CODE);
        packet.code = code;
        return packet;
    }
    
    public static InvitePacket inviteCreated(String code, String serverAddress, String serverName) {
        InvitePacket packet = new InvitePacket(Type.INVITE_CREATED);
        packet.code = code;
        packet.serverAddress = serverAddress;
        packet.serverName = serverName;
        return packet;
    }
    
    /**
     * A valid reply carries the code and the server address but leaves serverName null.
     */
    public static InvitePacket inviteValid(String code, String serverAddress) {
        InvitePacket packet = new InvitePacket(Type.INVITE_VALID);
        packet.code = code;
        packet.serverAddress = serverAddress;
        return packet;
    }
    
    /**
     * An invalid reply echoes only the rejected code.
     */
    public static InvitePacket inviteInvalid(String code) {
        InvitePacket packet = new InvitePacket(Type.INVITE_INVALID);
        packet.code = code;
        return packet;
    }
}
