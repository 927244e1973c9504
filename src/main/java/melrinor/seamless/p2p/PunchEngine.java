/*
 * Sends hole-punching datagrams from a background thread, so startPunch returns at once. The
 * thread runs 20 rounds, each sending the UTF-8 bytes of PUNCH to every remote candidate, and the
 * rounds are spaced 100 ms apart, so a run lasts about two seconds. The candidate list is read
 * afresh in each round.
 */
package melrinor.seamless.p2p;

import melrinor.seamless.Seamless;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class PunchEngine {

    private final UdpTransport transport;

    public PunchEngine(UdpTransport transport) {
        this.transport = transport;
    }

    public void startPunch(List<Candidate> remoteCandidates) {

        new Thread(() -> {
            // A send failure skips only that candidate in that round.
            try {
                // With two candidates this sends 40 datagrams in total.
                for (int i = 0; i < 20; i++) {

                    for (Candidate c : remoteCandidates) {
                        try {
                            transport.send("PUNCH".getBytes(StandardCharsets.UTF_8),
                                    c.getIp(), c.getPort());
                        } catch (Exception e) {
                            Seamless.LOG.debug("Punch to {}:{} failed: {}", c.getIp(), c.getPort(), e.getMessage());
                        }
                    }

                    // An interrupt during this sleep ends the whole run through the outer catch.
                    Thread.sleep(100); // 10 packets per second
                }
            } catch (Exception ignored) {}
        }, "Seamless-PunchEngine").start();
    }
}
