/*
 * NAT categories; NatDetector returns only OPEN, RESTRICTED or SYMMETRIC.
 */
package melrinor.seamless.p2p;

public enum NatType {
    OPEN,
    FULL_CONE,
    RESTRICTED,
    PORT_RESTRICTED,
    SYMMETRIC,
    UNKNOWN
}
