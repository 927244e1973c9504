/*
 * Adds ordered, retransmitted delivery over a datagram socket for one remote peer and one session
 * id. sendData splits outgoing data into chunks with rising sequence numbers, sends them, and
 * keeps each encoded datagram in the inflight map until a cumulative ACK passed to onAckPacket
 * covers it. Meanwhile a daemon thread started by the constructor resends entries older than
 * RESEND_AFTER_MS. onDataPacket returns a payload only when its sequence equals recvNext and parks
 * packets slightly ahead in outOfOrderBuffer; tryDeliverBuffered releases one parked packet per
 * call. The static helpers inspect a raw datagram's header and session id.
 */
package melrinor.seamless.p2p.tunnel;

import melrinor.seamless.Seamless;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reliable delivery layer on top of UDP for Seamless P2P tunnels.
 * <p>
 * UDP guarantees neither delivery nor ordering, so this adds:
 * - sequence numbers
 * - cumulative ACKs
 * - resend on timeout
 * - out-of-order buffering for received packets
 */
final class ReliableUdpChannel implements Closeable {

    private static final int MTU = 1200;
    /**
     * Chunk size sendData splits on: a 3000-byte write becomes chunks of 1180, 1180 and 640 bytes.
     */
    private static final int MAX_PAYLOAD = 1180;
    private static final int RESEND_AFTER_MS = 200;
    private static final int RESEND_TICK_MS = 50;
    /**
     * When this many chunks are unacknowledged, sendData blocks its caller.
     */
    private static final int MAX_INFLIGHT = 256;
    /**
     * Bounds both how far ahead of recvNext a packet may be and how many packets may be parked.
     */
    private static final int MAX_OUT_OF_ORDER_BUFFER = 64;

    /**
     * Holds the exact encoded datagram so a resend needs no re-encoding; sentAtMs is the time of
     * the latest send or resend.
     */
    private record Inflight(byte[] bytes, long sentAtMs) {
    }

    private final DatagramSocket socket;
    private final InetSocketAddress remote;
    private final String sessionId;

    /**
     * Sequence numbers start at 1, so an ack value of 0 means nothing has been received yet.
     */
    private final AtomicInteger sendSeq = new AtomicInteger(1);
    /**
     * Next in-order sequence expected; recvNext minus one is the cumulative ack this side reports.
     */
    private final AtomicInteger recvNext = new AtomicInteger(1);

    private final Map<Integer, Inflight> inflight = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> outOfOrderBuffer = new ConcurrentHashMap<>();

    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Only grows, because onAckPacket takes the max, so a late, lower ACK cannot undo progress.
     */
    private volatile int lastAckedByRemote = 0;
    /**
     * Piggybacked as the ack field of every outgoing DATA header.
     */
    private volatile int lastAckSent = 0;

    ReliableUdpChannel(DatagramSocket socket, InetSocketAddress remote, String sessionId) {
        this.socket = socket;
        this.remote = remote;
        this.sessionId = sessionId;
        // The resender runs from construction until close sets the closed flag.
        startResender();
    }

    int maxPayload() {
        return MAX_PAYLOAD;
    }

    /**
     * Each chunk's sequence number is taken before the backpressure wait; if the channel closes,
     * the method returns without throwing and the remaining data is not sent.
     */
    void sendData(byte[] data, int off, int len) throws Exception {
        int pos = 0;
        int totalChunks = 0;
        int backpressureWaits = 0;
        while (pos < len) {
            int n = Math.min(MAX_PAYLOAD, len - pos);
            int seq = sendSeq.getAndIncrement();

            // Apply backpressure if too many packets are in-flight
            while (!closed.get() && inflight.size() >= MAX_INFLIGHT) {
                backpressureWaits++;
                if (backpressureWaits == 1) {
                    Seamless.LOG.warn("ReliableUdpChannel: backpressure (inflight={}/{})", inflight.size(), MAX_INFLIGHT);
                }
                // Polls every 2 ms until ACKs shrink inflight below the cap or the channel closes.
                Thread.sleep(2);
            }
            if (closed.get()) {
                Seamless.LOG.warn("ReliableUdpChannel: channel closed during sendData");
                return;
            }
            // Resetting the counter lets a later stall within the same call log its warning again.
            if (backpressureWaits > 0 && inflight.size() < MAX_INFLIGHT) {
                Seamless.LOG.info("ReliableUdpChannel: backpressure resolved after {} waits", backpressureWaits);
                backpressureWaits = 0;
            }

            // The header carries type, session id, sequence, the current cumulative ack and the
            // payload length; the payload follows it.
            ByteBuffer bb = TunnelPacket.allocate(n);
            bb.order(ByteOrder.BIG_ENDIAN);
            TunnelPacket.writeHeader(
                    bb,
                    TunnelPacket.TYPE_DATA,
                    sessionId,
                    seq,
                    lastAckSent,
                    n
            );
            bb.put(data, off + pos, n);
            // The same array is sent and stored, so a resend repeats this datagram exactly,
            // including the ack value current at first send.
            byte[] bytes = bb.array();
            socket.send(new DatagramPacket(bytes, bytes.length, remote));

            // If send throws, the exception leaves sendData before this entry is made.
            inflight.put(seq, new Inflight(bytes, System.currentTimeMillis()));
            pos += n;
            totalChunks++;
        }
        // With sendSeq at 1 before three chunks, it ends at 4 and the logged range is 1-3.
        Seamless.LOG.info("ReliableUdpChannel sent {} bytes in {} chunks (seq range: {}-{}, inflight={})",
                len, totalChunks, sendSeq.get() - totalChunks, sendSeq.get() - 1, inflight.size());
    }

    /**
     * Expects bb positioned at the payload and reads payloadLen bytes from it; returns null for
     * old, parked or dropped packets.
     */
    byte[] onDataPacket(ByteBuffer bb, int seq, int payloadLen) {
        int expected = recvNext.get();
        if (seq < expected) {
            Seamless.LOG.debug("ReliableUdpChannel: duplicate/old packet (seq={}, expected={})", seq, expected);
            // Re-ACKing an old packet lets a peer whose earlier ACK was lost stop resending it.
            sendAckSafe();
            return null;
        }
        if (seq > expected) {
            // Out-of-order packet - buffer it for later
            int gap = seq - expected;
            // With expected 10, seq 74 (gap 64) is parked if fewer than 64 are held, while seq 75
            // is dropped; a repeat of a parked seq overwrites its entry.
            if (gap <= MAX_OUT_OF_ORDER_BUFFER && outOfOrderBuffer.size() < MAX_OUT_OF_ORDER_BUFFER) {
                byte[] payload = new byte[payloadLen];
                bb.get(payload);
                outOfOrderBuffer.put(seq, payload);
                Seamless.LOG.debug("ReliableUdpChannel: buffered out-of-order packet (seq={}, expected={}, bufferSize={})",
                        seq, expected, outOfOrderBuffer.size());
                sendAckSafe();
                return null;
            }
            // Gap too large or buffer full - drop and wait for retransmit
            Seamless.LOG.warn("ReliableUdpChannel: out-of-order packet too far ahead (seq={}, expected={}, gap={}, bufferSize={}), waiting for retransmit",
                    seq, expected, gap, outOfOrderBuffer.size());
            sendAckSafe();
            return null;
        }

        byte[] payload = new byte[payloadLen];
        bb.get(payload);
        // Advancing before the ACK makes it cover this packet: expected 5 moves recvNext to 6 and
        // acks 5.
        recvNext.incrementAndGet();
        lastAckSent = recvNext.get() - 1;
        sendAckSafe();
        Seamless.LOG.info("ReliableUdpChannel: received packet seq={}, payloadLen={}, nextExpected={}, ackSent={}, buffered={}",
                seq, payloadLen, recvNext.get(), lastAckSent, outOfOrderBuffer.size());
        return payload;
    }

    /**
     * Check if we have a buffered packet that can now be delivered in order.
     * Returns the payload if delivered, null otherwise.
     */
    byte[] tryDeliverBuffered() {
        // Releases at most one packet per call: after seq 5 arrives with 6 and 7 parked, calls
        // return 6, then 7, then null.
        int expected = recvNext.get();
        if (outOfOrderBuffer.containsKey(expected)) {
            byte[] payload = outOfOrderBuffer.remove(expected);
            recvNext.incrementAndGet();
            lastAckSent = recvNext.get() - 1;
            sendAckSafe();
            Seamless.LOG.info("ReliableUdpChannel: delivered buffered packet seq={}, payloadLen={}, nextExpected={}, buffered={}",
                    expected, payload.length, recvNext.get(), outOfOrderBuffer.size());
            return payload;
        }
        return null;
    }

    /**
     * The ack is cumulative, so ack 12 clears every inflight sequence up to and including 12.
     */
    void onAckPacket(int ack) {
        int oldAcked = lastAckedByRemote;
        lastAckedByRemote = Math.max(lastAckedByRemote, ack);
        int beforeSize = inflight.size();
        inflight.keySet().removeIf(seq -> seq <= lastAckedByRemote);
        int afterSize = inflight.size();
        if (ack > oldAcked || beforeSize != afterSize) {
            Seamless.LOG.info("ReliableUdpChannel: ACK received (ack={}, oldAcked={}, inflight: {} -> {})",
                    ack, oldAcked, beforeSize, afterSize);
        }
    }

    private void sendAckSafe() {
        try {
            int ack = recvNext.get() - 1;
            // Skips the ACK only while nothing has been received and nothing acknowledged.
            if (ack == lastAckSent && ack == 0) {
                return;
            }
            ByteBuffer bb = TunnelPacket.allocate(0);
            bb.order(ByteOrder.BIG_ENDIAN);
            // ACK packets carry sequence 0 and no payload; only the ack field matters.
            TunnelPacket.writeHeader(bb, TunnelPacket.TYPE_ACK, sessionId, 0, ack, 0);
            byte[] bytes = bb.array();
            socket.send(new DatagramPacket(bytes, bytes.length, remote));
            Seamless.LOG.debug("ReliableUdpChannel: sent ACK={}", ack);
        } catch (Exception e) {
            // Failures are logged rather than thrown so the receive path still returns its result.
            Seamless.LOG.warn("ReliableUdpChannel: failed to send ACK: {}", e.getMessage());
        }
    }

    private void startResender() {
        Thread t = new Thread(() -> {
            int totalResends = 0;
            while (!closed.get()) {
                try {
                    long now = System.currentTimeMillis();
                    int resendsThisTick = 0;
                    for (Map.Entry<Integer, Inflight> e : inflight.entrySet()) {
                        int seq = e.getKey();
                        // Skips entries an ACK already covers but removeIf has not yet removed.
                        if (seq <= lastAckedByRemote) {
                            continue;
                        }
                        Inflight inf = e.getValue();
                        if (now - inf.sentAtMs() >= RESEND_AFTER_MS) {
                            socket.send(new DatagramPacket(inf.bytes(), inf.bytes().length, remote));
                            // Resetting the send time means each unacknowledged packet is resent
                            // at most once every RESEND_AFTER_MS, checked every RESEND_TICK_MS.
                            // An entry an ACK removed meanwhile stays removed.
                            inflight.replace(seq, inf, new Inflight(inf.bytes(), now));
                            resendsThisTick++;
                            totalResends++;
                        }
                    }
                    if (resendsThisTick > 0) {
                        Seamless.LOG.info("ReliableUdpChannel: resent {} packets (total resends: {})", resendsThisTick, totalResends);
                    }
                    Thread.sleep(RESEND_TICK_MS);
                } catch (Exception e) {
                    // Catching here keeps the thread alive after a failed send; the loop continues
                    // with the next tick.
                    Seamless.LOG.error("ReliableUdpChannel resender error: {}", e.getMessage(), e);
                }
            }
            Seamless.LOG.info("ReliableUdpChannel resender thread ended (total resends: {})", totalResends);
        }, "Seamless-P2P-Resender");
        // As a daemon the resender does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        // sendData stops at its next check and the resender exits within about one tick; the
        // socket itself is left open.
        closed.set(true);
        inflight.clear();
    }

    /**
     * Checks the magic at offset 0 and the version byte at offset 2 with absolute reads, so no
     * position moves.
     */
    static boolean looksLikeTunnelPacket(byte[] data, int len) {
        if (len < TunnelPacket.HEADER_LEN) {
            return false;
        }
        ByteBuffer bb = ByteBuffer.wrap(data, 0, len).order(ByteOrder.BIG_ENDIAN);
        short magic = bb.getShort(0);
        byte ver = bb.get(2);
        return magic == TunnelPacket.MAGIC && ver == TunnelPacket.VERSION;
    }

    static String readSessionId(ByteBuffer bb) {
        // Reads six bytes starting at offset 4, leaving bb positioned at offset 10; upper-casing
        // makes ids that differ only in letter case read the same.
        byte[] sid = new byte[6];
        bb.position(4);
        bb.get(sid);
        return new String(sid, StandardCharsets.US_ASCII).toUpperCase();
    }
}
