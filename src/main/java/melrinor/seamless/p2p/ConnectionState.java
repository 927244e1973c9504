/*
 * Stages a peer connection can be in, as held in P2PConnectionManager's state field.
 */
package melrinor.seamless.p2p;

public enum ConnectionState {
    IDLE,
    SIGNALING,
    WAITING_FOR_CANDIDATES,
    PUNCHING,
    VERIFYING,
    CONNECTED,
    RELAY,
    FAILED
}
