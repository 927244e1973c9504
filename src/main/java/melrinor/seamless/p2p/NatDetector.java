/*
 * Guesses the NAT kind from a local and a public address pair.
 */
package melrinor.seamless.p2p;

public class NatDetector {

    public NatType detect(String localIp, String publicIp, int localPort, int publicPort) {
        if (localIp.equals(publicIp)) return NatType.OPEN;
        // With different IPs, a changed port gives SYMMETRIC (local port 5000 seen publicly as
        // 61234), and a kept port gives RESTRICTED.
        if (localPort != publicPort) return NatType.SYMMETRIC;
        return NatType.RESTRICTED;
    }
}
