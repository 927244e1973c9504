/*
 * Holds the three strings a peer-to-peer handshake carries: session id, client UUID and mod
 * version, with a no-arg constructor for reflective construction.
 */
package melrinor.seamless.networking;

public class P2PHandshakePacket {
    public String sessionId;
    public String clientUuid;
    public String modVersion;
    
    public P2PHandshakePacket() {}
    
    public P2PHandshakePacket(String sessionId, String clientUuid, String modVersion) {
        this.sessionId = sessionId;
        this.clientUuid = clientUuid;
        this.modVersion = modVersion;
    }
}
