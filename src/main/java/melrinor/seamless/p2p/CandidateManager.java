/*
 * Builds connection candidates, each an ip and port pair a peer may be reached at.
 * gatherLocalCandidates returns at most one entry, for the address InetAddress.getLocalHost
 * resolves, and createPublicCandidate wraps an address supplied by the caller.
 */
package melrinor.seamless.p2p;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class CandidateManager {

    public List<Candidate> gatherLocalCandidates(int port) {

        List<Candidate> list = new ArrayList<>();

        // If the local host cannot be resolved, the exception is swallowed and an empty list is
        // returned.
        try {
            InetAddress local = InetAddress.getLocalHost();
            list.add(new Candidate(CandidateType.SRFLX, local.getHostAddress(), port));
        } catch (Exception ignored) {}

        return list;
    }

    public Candidate createPublicCandidate(String ip, int port) {
        return new Candidate(CandidateType.SRFLX, ip, port);
    }
}
