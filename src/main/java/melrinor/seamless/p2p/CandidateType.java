/*
 * Kinds of address a Candidate may carry.
 */
package melrinor.seamless.p2p;

public enum CandidateType {
    HOST,
    PUNCH,
    SRFLX,
    RELAY,
    LOCAL
}
