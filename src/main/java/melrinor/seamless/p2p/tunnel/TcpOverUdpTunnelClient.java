/*
 * Exposes a loopback TCP port that carries one local TCP connection to a remote host over UDP.
 * startLocalTunnel binds the port and hands the accept to a daemon thread, then returns at once.
 * Once a connection is accepted, that thread runs the steps in a fixed order: ping the host
 * endpoints until one answers PONG, send HELLO until HELLO_ACK arrives, and only then build a
 * ReliableUdpChannel and start a second thread for UDP-to-TCP. Both threads share one
 * DatagramSocket and coordinate through two volatile flags. Each step changes the socket's receive
 * timeout for the step that follows.
 */
package melrinor.seamless.p2p.tunnel;

import melrinor.seamless.Seamless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Client-side:
 * - listens on 127.0.0.1:<ephemeral>
 * - when Minecraft connects, runs UDP punch + HELLO to the host's endpoints
 * - bridges TCP <-> reliable UDP
 *
 * Contract: call startLocalTunnel(...) and use the returned local port.
 */
public final class TcpOverUdpTunnelClient {

    /**
     * One UDP socket serves punching, the handshake and the data loop, so its receive timeout is
     * reset at the start of each phase.
     */
    private final DatagramSocket socket;
    private final String sessionId;
    /**
     * Every ping round sends one PING to each entry. The endpoint that finally carries traffic is
     * the source address of the first valid PONG.
     */
    private final List<InetSocketAddress> hostEndpoints;
    /**
     * Written by both bridge threads. The UDP-to-TCP loop stops when this is false, and it is
     * cleared on a TCP write failure or when the TCP socket is closed.
     */
    private volatile boolean tcpConnectionOpen = false;
    /**
     * Set just before the UDP-to-TCP thread starts and cleared in its finally block. The
     * TCP-to-UDP side reads it to decide whether to pause before closing.
     */
    private volatile boolean udpToTcpThreadRunning = false;
    public TcpOverUdpTunnelClient(DatagramSocket socket, String sessionId, List<InetSocketAddress> hostEndpoints) {
        this.socket = socket;
        this.sessionId = sessionId;
        this.hostEndpoints = hostEndpoints;
    }

    /**
     * Returns before any connection exists. The port accepts a single connection, because the
     * server socket is closed once that connection's bridge ends. A failure to bind is thrown from
     * here, while later failures are only logged on the tunnel thread.
     */
    public int startLocalTunnel(final int timeoutMs) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setReuseAddress(true);
        final int localPort = server.getLocalPort();
        Seamless.LOG.info("P2P tunnel client listening on 127.0.0.1:{}", localPort);

        // The finally block closes the listener whether the bridge ends normally or by an
        // exception, so no second connection can be accepted.
        final Thread t = new Thread(() -> {
            try {
                acceptAndBridge(server, timeoutMs);
            } finally {
                try { server.close(); } catch (Exception ignored) {}
            }
        }, "Seamless-P2P-TunnelClient");
        t.setDaemon(true);
        t.start();
        return localPort;
    }

    /**
     * Runs wholly on the tunnel thread. Punching and the HELLO exchange take place only after the
     * TCP client has connected, so the local client waits on an open TCP socket for up to two
     * timeoutMs periods before data flows. Every path closes the TCP socket, except when accept
     * itself throws.
     */
    private void acceptAndBridge(ServerSocket server, int timeoutMs) {
        Socket tcp = null;
        try {
            Seamless.LOG.info("Tunnel client waiting for Minecraft TCP connection on {}", server.getLocalSocketAddress());
            // Blocks with no timeout, so the thread waits for as long as no local client connects.
            tcp = server.accept();
            Seamless.LOG.info("Tunnel client accepted TCP connection from {}", tcp.getRemoteSocketAddress());
            tcp.setTcpNoDelay(true);
            // A timeout of 0 makes reads block indefinitely, so a quiet TCP client never ends the
            // TCP-to-UDP loop by timing out.
            tcp.setSoTimeout(0);
            tcpConnectionOpen = true;
            Seamless.LOG.info("Tunnel client TCP socket status: isConnected={}, isClosed={}, isBound={}", 
                tcp.isConnected(), tcp.isClosed(), tcp.isBound());
            final InputStream tcpIn = tcp.getInputStream();
            final OutputStream tcpOut = tcp.getOutputStream();

            // punch to one of the hosts
            Seamless.LOG.info("Tunnel client punching to {} host endpoints", hostEndpoints.size());
            // Returns null when no PONG with this session ID arrives before the deadline. In that
            // case the TCP socket is closed right away.
            final InetSocketAddress chosen = punchAndSelectHost(timeoutMs);
            if (chosen == null) {
                Seamless.LOG.error("No reachable host endpoint for P2P tunnel");
                tcp.close();
                return;
            }
            Seamless.LOG.info("Tunnel client sending HELLO to {}", chosen);
            if (!sendHelloAndWaitAck(chosen, timeoutMs)) {
                Seamless.LOG.error("Tunnel HELLO_ACK timeout from {}", chosen);
                tcp.close();
                return;
            }
            Seamless.LOG.info("Tunnel client HELLO_ACK received, starting UDP channel");

            // Built only after HELLO_ACK, so the channel never sees the punch or handshake packets
            // that were consumed above.
            final ReliableUdpChannel chan = new ReliableUdpChannel(socket, chosen, sessionId);

            // UDP->TCP
            udpToTcpThreadRunning = true;
            // The flag is set before start() so that the check after the read loop cannot miss a
            // thread that has not yet been scheduled.
            final Thread udpToTcp = new Thread(() -> {
                Seamless.LOG.info("Tunnel client UDP->TCP thread started");
                try {
                    udpToTcpLoop(chan, tcpOut, chosen);
                } finally {
                    udpToTcpThreadRunning = false;
                    Seamless.LOG.info("Tunnel client UDP->TCP thread ended");
                }
            }, "Seamless-P2P-clientUdpToTcp");
            udpToTcp.setDaemon(true);
            udpToTcp.start();

            // TCP->UDP
            Seamless.LOG.info("Tunnel client bridge started, forwarding TCP->UDP");
            // Each read can hold up to four channel payloads. The whole read is passed to sendData
            // in one call.
            final byte[] buf = new byte[chan.maxPayload() * 4];
            int r;
            int totalBytes = 0;
            long lastDataTime = System.currentTimeMillis();
            // The loop ends only when TCP reports end of stream. An IOException or a send failure
            // skips the orderly shutdown below and goes to the catch block.
            while ((r = tcpIn.read(buf)) != -1) {
                if (r > 0) {
                    totalBytes += r;
                    lastDataTime = System.currentTimeMillis();
                    Seamless.LOG.info("Tunnel client read {} bytes from Minecraft TCP, sending via UDP (total: {})", r, totalBytes);
                    chan.sendData(buf, 0, r);
                } else if (r == 0) {
                    // Connection still open but no data
                    Seamless.LOG.debug("Tunnel client read 0 bytes (connection still open)");
                }
            }
            long timeSinceLastData = System.currentTimeMillis() - lastDataTime;
            Seamless.LOG.warn("Tunnel client TCP->UDP loop ended (read={}, totalBytes={}, timeSinceLastData={}ms, tcpClosed={}, udpToTcpThreadRunning={})", 
                r, totalBytes, timeSinceLastData, tcp != null ? tcp.isClosed() : "tcp null", udpToTcpThreadRunning);

            // Give the UDP->TCP thread a short moment before closing TCP
            if (udpToTcpThreadRunning) {
                Seamless.LOG.info("Tunnel client waiting for UDP->TCP thread to finish...");
                try {
                    // A single fixed 100 ms pause, not a join. The UDP-to-TCP thread may still be
                    // running when the channel and socket are closed.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            
            // The channel is closed before the TCP socket. Clearing tcpConnectionOpen afterwards
            // makes the UDP-to-TCP loop exit on its next check, which comes at the latest after
            // its 5-second receive timeout.
            chan.close();
            if (tcp != null) {
                Seamless.LOG.info("Tunnel client closing TCP socket (isConnected={}, isClosed={})", tcp.isConnected(), tcp.isClosed());
                tcp.close();
                tcpConnectionOpen = false;
                Seamless.LOG.info("Tunnel client TCP socket closed");
            }
        } catch (Exception e) {
            // Errors from accept, punching, the handshake or the read loop end up here. The TCP
            // socket is closed only if it was accepted.
            Seamless.LOG.error("Tunnel client accept/bridge error: {}", e.getMessage(), e);
            if (tcp != null) {
                try {
                    Seamless.LOG.info("Tunnel client closing TCP socket due to error (isConnected={}, isClosed={})", tcp.isConnected(), tcp.isClosed());
                    tcp.close();
                    tcpConnectionOpen = false;
                } catch (Exception closeEx) {
                    Seamless.LOG.error("Tunnel client error closing TCP socket: {}", closeEx.getMessage());
                }
            }
        }
    }

    /**
     * Sends PING to all endpoints and returns the first sender of a PONG that passes the
     * tunnel-format and session checks. It returns null once the deadline passes. Packets of other
     * types are logged and dropped.
     */
    private InetSocketAddress punchAndSelectHost(int timeoutMs) throws Exception {
        // The receive timeout is capped at 500 ms so the loop wakes up to re-ping. With timeoutMs
        // = 3000 each receive waits up to 500 ms, giving about six re-ping rounds. A negative
        // timeoutMs makes setSoTimeout throw.
        this.socket.setSoTimeout(Math.min(500, timeoutMs));
        // With timeoutMs = 0 the deadline has already passed, so the loop never runs and null is
        // returned after the first pings.
        final long deadline = System.currentTimeMillis() + timeoutMs;
        Seamless.LOG.info("Tunnel client starting P2P punch to {} endpoints", hostEndpoints.size());
        
        // Initial ping to every endpoint
        for (InetSocketAddress ep : hostEndpoints) {
            Seamless.LOG.info("Tunnel client sending PING to {}", ep);
            sendPing(ep);
        }
        
        // 1600 bytes covers a typical Ethernet MTU. A longer datagram is cut to this size by
        // receive.
        final byte[] buf = new byte[1600];
        int pingAttempts = 0;
        long lastPingTime = System.currentTimeMillis();
        
        while (System.currentTimeMillis() < deadline) {
            try {
                final DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                this.socket.receive(pkt);
                final int len = pkt.getLength();
                final InetSocketAddress from = new InetSocketAddress(pkt.getAddress(), pkt.getPort());
                
                // Foreign or malformed datagrams are skipped before any header field is read,
                // which keeps bb.get(3) and readSessionId within the received length.
                if (!ReliableUdpChannel.looksLikeTunnelPacket(buf, len)) {
                    Seamless.LOG.debug("Tunnel client received non-tunnel packet from {}", from);
                    continue;
                }
                
                final ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.BIG_ENDIAN);
                // The packet type is the byte at absolute offset 3 of the header, read without
                // moving the buffer position.
                final byte type = bb.get(3);
                final String sid = ReliableUdpChannel.readSessionId(bb);
                Seamless.LOG.info("Tunnel client received packet from {}: type={}, sessionId={}", from, type, sid);
                
                // The session IDs are compared case-insensitively, so "AB12" matches "ab12".
                if (!this.sessionId.equalsIgnoreCase(sid)) {
                    Seamless.LOG.warn("Tunnel client received packet with wrong session ID: {} (expected {}) from {}", sid, this.sessionId, from);
                    continue;
                }
                
                if (type == TunnelPacket.TYPE_PONG) {
                    Seamless.LOG.info("P2P punch succeeded with {}", from);
                    // The returned address is the packet's actual source. It can differ from every
                    // entry in hostEndpoints, for example when NAT rewrites the port.
                    return from; // Return immediately when PONG is received
                } else {
                    Seamless.LOG.debug("Tunnel client received non-PONG packet type {} from {}", type, from);
                }
            } catch (SocketTimeoutException e) {
                // re-ping every 500ms while waiting
                final long now = System.currentTimeMillis();
                // Re-pings happen only in the exception branches, so they follow a receive that
                // timed out or failed. With a 500 ms receive timeout, nearly every timeout
                // triggers a new round.
                if (now - lastPingTime >= 500) {
                    pingAttempts++;
                    Seamless.LOG.info("Tunnel client re-pinging {} endpoints (attempt {})", hostEndpoints.size(), pingAttempts);
                    for (InetSocketAddress ep : hostEndpoints) sendPing(ep);
                    lastPingTime = now;
                }
            } catch (Exception e) {
                Seamless.LOG.warn("Tunnel client punch error: {}", e.getMessage());
                // parse or I/O error
                final long now = System.currentTimeMillis();
                if (now - lastPingTime >= 500) {
                    pingAttempts++;
                    Seamless.LOG.info("Tunnel client re-pinging {} endpoints after error (attempt {})", hostEndpoints.size(), pingAttempts);
                    for (InetSocketAddress ep : hostEndpoints) sendPing(ep);
                    lastPingTime = now;
                }
            }
        }
        Seamless.LOG.error("Tunnel client punch failed: no PONG received from any endpoint after {} attempts", pingAttempts);
        return null;
    }

    /**
     * Sends a header-only PING with zero seq, ack and length fields. Send failures are logged and
     * swallowed, so one bad endpoint does not stop pings to the others.
     */
    private void sendPing(InetSocketAddress ep) {
        try {
            final ByteBuffer bb = TunnelPacket.allocate(0).order(ByteOrder.BIG_ENDIAN);
            TunnelPacket.writeHeader(bb, TunnelPacket.TYPE_PING, this.sessionId, 0, 0, 0);
            final byte[] b = bb.array();
            this.socket.send(new DatagramPacket(b, b.length, ep));
            Seamless.LOG.debug("Tunnel client sent PING to {}", ep);
        } catch (Exception e) {
            Seamless.LOG.warn("Tunnel client failed to send PING to {}: {}", ep, e.getMessage());
        }
    }

    /**
     * Resends the same HELLO at the top of every iteration. A retransmission therefore follows
     * each timeout and also each stray or foreign packet. Returns true on the first HELLO_ACK with
     * a matching session ID.
     */
    private boolean sendHelloAndWaitAck(InetSocketAddress ep, int timeoutMs) throws Exception {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        this.socket.setSoTimeout(Math.min(500, timeoutMs));
        
        final ByteBuffer hello = TunnelPacket.allocate(0).order(ByteOrder.BIG_ENDIAN);
        TunnelPacket.writeHeader(hello, TunnelPacket.TYPE_HELLO, this.sessionId, 0, 0, 0);
        final byte[] b = hello.array();
        final byte[] buf = new byte[1600];
        int attempts = 0;

        while (System.currentTimeMillis() < deadline) {
            // Sending is outside the try block, so a send failure propagates out and ends the
            // bridge through acceptAndBridge's catch.
            this.socket.send(new DatagramPacket(b, b.length, ep));
            attempts++;
            try {
                final DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                this.socket.receive(pkt);
                final int len = pkt.getLength();
                if (!ReliableUdpChannel.looksLikeTunnelPacket(buf, len)) continue;
                final ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.BIG_ENDIAN);
                final byte type = bb.get(3);
                final String sid = ReliableUdpChannel.readSessionId(bb);
                if (!this.sessionId.equalsIgnoreCase(sid)) {
                    Seamless.LOG.debug("Tunnel client received packet with wrong session ID: {} (expected {})", sid, this.sessionId);
                    continue;
                }
                if (type == TunnelPacket.TYPE_HELLO_ACK) {
                    Seamless.LOG.info("Tunnel client received HELLO_ACK after {} attempts", attempts);
                    return true;
                }
            } catch (Exception e) {
                // retransmit until timeout
                if (attempts % 5 == 0) {
                    // Logged only on every fifth attempt. A 3000 ms timeout gives about six
                    // timeouts, so roughly one debug line.
                    Seamless.LOG.debug("Tunnel client HELLO attempt {} failed: {}", attempts, e.getMessage());
                }
            }
        }
        Seamless.LOG.warn("Tunnel client HELLO_ACK timeout after {} attempts", attempts);
        return false;
    }

    /**
     * Runs on its own thread until the socket closes, tcpConnectionOpen turns false, a
     * SocketException occurs, or a TCP write fails. Datagrams pass the sender, format and session
     * filters in that order before the channel sees them.
     */
    private void udpToTcpLoop(ReliableUdpChannel chan, OutputStream tcpOut, InetSocketAddress ep) {
        final byte[] buf = new byte[1600];
        int totalBytesReceived = 0;
        long lastPacketTime = System.currentTimeMillis();
        final long startTime = System.currentTimeMillis();
        
        // Set a longer timeout for receiving UDP packets
        try {
            // This replaces the 500 ms timeout left by the handshake. The 5-second wake-up bounds
            // how long the loop takes to notice tcpConnectionOpen turning false.
            this.socket.setSoTimeout(5000); // 5 second timeout per receive
        } catch (Exception e) {
            Seamless.LOG.warn("Tunnel client failed to set UDP socket timeout: {}", e.getMessage());
        }
        
        Seamless.LOG.info("Tunnel client UDP->TCP loop started (socket.isClosed={}, socket.isBound={})", 
            this.socket.isClosed(), this.socket.isBound());
        
        // The flags are checked only between receives. A close on the other thread is noticed
        // after the current receive returns or times out.
        while (!this.socket.isClosed() && tcpConnectionOpen) {
            try {
                final DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                this.socket.receive(pkt);
                lastPacketTime = System.currentTimeMillis();
                // InetSocketAddress equality compares both address and port, so a datagram from
                // the right host but a different port is dropped.
                final InetSocketAddress from = new InetSocketAddress(pkt.getAddress(), pkt.getPort());
                
                // Only accept packets from the chosen host
                if (!from.equals(ep)) {
                    Seamless.LOG.debug("Tunnel client received packet from wrong remote: {} (expected {})", from, ep);
                    continue;
                }
                
                final int len = pkt.getLength();
                if (!ReliableUdpChannel.looksLikeTunnelPacket(buf, len)) {
                    Seamless.LOG.debug("Tunnel client received non-tunnel packet from {} (len={})", from, len);
                    continue;
                }

                final ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.BIG_ENDIAN);
                final byte type = bb.get(3);
                final String sid = ReliableUdpChannel.readSessionId(bb);
                if (!this.sessionId.equalsIgnoreCase(sid)) {
                    Seamless.LOG.debug("Tunnel client received packet with wrong session ID: {} (expected {})", sid, this.sessionId);
                    continue;
                }

                // Fixed header offsets are used: seq at 10, ack at 14, and payload length at 18.
                // The length is read as an unsigned short, so 0xFFFF gives 65535, not -1.
                final int seq = bb.getInt(10);
                final int ack = bb.getInt(14);
                final int payloadLen = bb.getShort(18) & 0xFFFF;
                bb.position(TunnelPacket.HEADER_LEN);

                // Pure ACK packets only advance the channel's acknowledged state and carry nothing
                // to write to TCP.
                if (type == TunnelPacket.TYPE_ACK) {
                    chan.onAckPacket(ack);
                    Seamless.LOG.info("Tunnel client received ACK: ack={}", ack);
                    continue;
                }

                if (type != TunnelPacket.TYPE_DATA) {
                    // replies to PING (type 1) with PONG (type 2)
                    if (type == TunnelPacket.TYPE_PING) {
                        final ByteBuffer out = TunnelPacket.allocate(0).order(ByteOrder.BIG_ENDIAN);
                        TunnelPacket.writeHeader(out, TunnelPacket.TYPE_PONG, this.sessionId, 0, 0, 0);
                        final byte[] b = out.array();
                        this.socket.send(new DatagramPacket(b, b.length, from));
                        Seamless.LOG.debug("Tunnel client responded to PING from {}", from);
                    } else {
                        Seamless.LOG.debug("Tunnel client received unknown packet type: {} from {}", type, from);
                    }
                    continue;
                }

                // DATA packets also carry an ack, which is applied before the payload is handed to
                // the channel.
                chan.onAckPacket(ack);
                // When the channel returns no bytes for this packet, the branch below still drains
                // whatever the channel has buffered and is now deliverable.
                final byte[] payload = chan.onDataPacket(bb, seq, payloadLen);
                
                if (payload == null || payload.length <= 0) {
                    // Even if this packet didn't contain payload, check if we can deliver buffered packets
                    byte[] buffered;
                    // The drain stops when the channel has nothing more to deliver or the TCP side
                    // is marked closed. A write failure clears the flag, which ends the outer
                    // loop.
                    while ((buffered = chan.tryDeliverBuffered()) != null && tcpConnectionOpen) {
                        try {
                            tcpOut.write(buffered);
                            tcpOut.flush();
                            totalBytesReceived += buffered.length;
                            Seamless.LOG.info("Tunnel client delivered buffered packet: {} bytes (total: {})", buffered.length, totalBytesReceived);
                        } catch (Exception writeEx) {
                            Seamless.LOG.error("Tunnel client failed to write buffered packet: {}", writeEx.getMessage());
                            tcpConnectionOpen = false;
                            break;
                        }
                    }
                    continue;
                }
                
                // Check if TCP connection is still open before writing
                if (!tcpConnectionOpen) {
                    // The payload has already been taken from the channel at this point, so these
                    // bytes are discarded and never reach TCP.
                    Seamless.LOG.warn("Tunnel client TCP connection closed, dropping {} bytes", payload.length);
                    continue;
                }
                
                try {
                    tcpOut.write(payload);
                    tcpOut.flush();
                    totalBytesReceived += payload.length;
                    Seamless.LOG.info("Tunnel client received {} bytes from UDP, forwarded to TCP (Minecraft) (total: {})", payload.length, totalBytesReceived);
                    
                    // Check if we can deliver buffered packets after this one
                    byte[] buffered;
                    // After each in-order payload, buffered follow-on packets are written in the
                    // order the channel hands them out, each one flushed.
                    while ((buffered = chan.tryDeliverBuffered()) != null && tcpConnectionOpen) {
                        tcpOut.write(buffered);
                        tcpOut.flush();
                        totalBytesReceived += buffered.length;
                        Seamless.LOG.info("Tunnel client delivered buffered packet: {} bytes (total: {})", buffered.length, totalBytesReceived);
                    }
                } catch (Exception writeEx) {
                    Seamless.LOG.error("Tunnel client failed to write to TCP: {}", writeEx.getMessage(), writeEx);
                    tcpConnectionOpen = false;
                    break;
                }
            } catch (SocketTimeoutException e) {
                // Timeout is expected - just continue to check if socket is still open
                long timeSinceLastPacket = System.currentTimeMillis() - lastPacketTime;
                // With a 5-second receive timeout, this warning repeats on each timeout once more
                // than 10 seconds pass without any datagram.
                if (timeSinceLastPacket > 10000) { // Log if no packets for 10+ seconds
                    Seamless.LOG.warn("Tunnel client UDP receive timeout (no packets for {}ms, totalBytes={})", timeSinceLastPacket, totalBytesReceived);
                }
                continue;
            } catch (SocketException e) {
                // A closed DatagramSocket makes receive throw a SocketException, so closing the
                // socket elsewhere ends this loop.
                Seamless.LOG.error("Tunnel client UDP socket error: {} (socket.isClosed={})", e.getMessage(), this.socket.isClosed());
                break;
            } catch (Exception e) {
                // Other errors, such as parse failures, keep the loop running. It stops only when
                // the error is an IOException and TCP is already marked closed.
                Seamless.LOG.error("Tunnel client UDP->TCP loop error: {}", e.getMessage(), e);
                // Check if it's a connection closed error
                if (e instanceof IOException && !tcpConnectionOpen) {
                    Seamless.LOG.warn("Tunnel client TCP connection closed, stopping UDP->TCP loop");
                    break;
                }
            }
        }
        
        // The totals are measured from when the loop started, not from when the connection was
        // accepted.
        final long totalTime = System.currentTimeMillis() - startTime;
        final long timeSinceLastPacket = System.currentTimeMillis() - lastPacketTime;
        Seamless.LOG.warn("Tunnel client UDP->TCP loop ended (totalBytes={}, totalTime={}ms, timeSinceLastPacket={}ms, socketClosed={}, tcpConnectionOpen={})", 
            totalBytesReceived, totalTime, timeSinceLastPacket, this.socket.isClosed(), tcpConnectionOpen);
    }
}
