package melrinor.seamless.hosting;

/**
 * Enumeration of connection types used to establish connections between clients.
 */
public enum ConnectionType {
    /**
     * A direct connection with no intermediaries.
     */
    DIRECT,

    /**
     * A peer-to-peer connection.
     */
    P2P,

    /**
     * A connection relayed through a server.
     */
    RELAY
}
