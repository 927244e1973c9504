/*
 * Builds the UDP connection candidates for one socket. Each local IPv4 address from
 * LocalAddressUtil becomes a HOST entry on the socket's local port. At most one SRFLX entry
 * follows, from a STUN query to Google's public server with a 1500 ms timeout. A STUN failure only
 * logs a warning, so the list can hold only host entries or be empty.
 */
package melrinor.seamless.p2p;

import melrinor.seamless.Seamless;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Sammelt Kandidaten für P2P-Verbindungen: host (lokale Adressen) und srflx (via STUN).
 */
public final class CandidateGatherer {

    public static final String DEFAULT_STUN_HOST = "stun.l.google.com";
    public static final int DEFAULT_STUN_PORT = 19302;

    private CandidateGatherer() {
    }

    public static List<Candidate> gather(DatagramSocket socket) {
        List<Candidate> out = new ArrayList<>();

        int localPort = socket.getLocalPort();
        List<String> localIps = LocalAddressUtil.getLocalIPv4Addresses();
        for (String ip : localIps) {
            out.add(new Candidate(CandidateType.HOST, ip, localPort, "udp"));
        }

        // STUN runs on the same socket, so the discovered port is this socket's outside mapping.
        // The call also leaves the socket's receive timeout at 1500 ms.
        InetSocketAddress srflx = StunClient.discoverSrflx(socket, DEFAULT_STUN_HOST, DEFAULT_STUN_PORT, 1500);
        if (srflx != null) {
            out.add(new Candidate(CandidateType.SRFLX, srflx.getHostString(), srflx.getPort(), "udp"));
        } else {
            Seamless.LOG.warn("No SRFLX candidate discovered (STUN failed). P2P may only work on LAN.");
        }

        Seamless.LOG.info("Gathered {} P2P candidates (udpPort={})", out.size(), localPort);
        return out;
    }
}
