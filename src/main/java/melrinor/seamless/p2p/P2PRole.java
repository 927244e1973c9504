/*
 * The two sides of a P2P session, stored as the role in P2PSessionMeta.
 */
package melrinor.seamless.p2p;

public enum P2PRole {
    HOST,
    JOINER
}
