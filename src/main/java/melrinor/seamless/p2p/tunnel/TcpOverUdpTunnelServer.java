package melrinor.seamless.p2p.tunnel;

import melrinor.seamless.Seamless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TcpOverUdpTunnelServer {
    private final DatagramSocket socket;
    private final String sessionId;
    private final int targetTcpPort;

    private volatile boolean running = false;
    /**
     * Address of the peer whose HELLO was last accepted; it is null until the first HELLO and
     * again after stop. DATA and ACK from any other address are dropped, and a bridge thread ends
     * once this no longer equals its own remote.
     */
    private volatile InetSocketAddress activeRemote = null;

    /**
     * While these are null, runLoop skips every DATA and ACK packet.
     */
    private volatile ReliableUdpChannel activeChannel = null;
    private volatile OutputStream activeTcpOut = null;
    private volatile Socket activeTcpSocket = null;
    /**
     * updateJoinerEndpoints replaces this list as a whole and never modifies it, so the pinger can
     * iterate it while another thread publishes a new one.
     */
    private volatile java.util.List<java.net.InetSocketAddress> knownJoinerEndpoints = new java.util.ArrayList<>();

    public TcpOverUdpTunnelServer(DatagramSocket socket, String sessionId, int targetTcpPort) {
        this.socket = socket;
        this.sessionId = sessionId;
        this.targetTcpPort = targetTcpPort;
    }

    /** Update joiner endpoints for proactive pinging */
    public void updateJoinerEndpoints(java.util.List<java.net.InetSocketAddress> endpoints) {
        // The copy means later changes to the caller's list are not seen by the pinger.
        this.knownJoinerEndpoints = new java.util.ArrayList<>(endpoints);
        Seamless.LOG.info("TunnelServer: updated joiner endpoints to {} addresses", endpoints.size());
    }

    public void start() {
        // A second call while running returns without starting more threads.
        if (running) return;
        running = true;

        // Set receive timeout so we can log connection state
        try {
            // The timeout also wakes a blocked receive, so after stop the loop rechecks running
            // within 5 s.
            socket.setSoTimeout(5000); // 5 second timeout
        } catch (Exception e) {
            Seamless.LOG.warn("TunnelServer failed to set UDP socket timeout: {}", e.getMessage());
        }

        Thread t = new Thread(this::runLoop, "Seamless-P2P-TunnelServer");
        t.setDaemon(true);
        t.start();

        // Proactive ping thread: periodically ping known joiner addresses
        Thread pingThread = new Thread(this::proactivePingLoop, "Seamless-P2P-TunnelServer-Pinger");
        pingThread.setDaemon(true);
        pingThread.start();
    }

    /** Proactively ping known joiner addresses to establish bidirectional reachability */
    private void proactivePingLoop() {
        // Because lastPingTime starts at 0, the first round goes out as soon as the list is
        // non-empty. With the 500 ms sleep, later rounds land 2000–2500 ms apart.
        long lastPingTime = 0;
        while (running && !socket.isClosed()) {
            try {
                long now = System.currentTimeMillis();

                // Ping known joiner endpoints every 2 seconds
                if (!knownJoinerEndpoints.isEmpty() && (now - lastPingTime) >= 2000) {
                    for (java.net.InetSocketAddress ep : knownJoinerEndpoints) {
                        try {
                            // allocate(0) gives a 20-byte buffer that writeHeader fills exactly,
                            // so array() is the whole packet with zero seq, ack and length.
                            ByteBuffer bb = TunnelPacket.allocate(0).order(ByteOrder.BIG_ENDIAN);
                            TunnelPacket.writeHeader(bb, TunnelPacket.TYPE_PING, sessionId, 0, 0, 0);
                            byte[] bytes = bb.array();
                            DatagramPacket pkt = new DatagramPacket(bytes, bytes.length, ep);
                            socket.send(pkt);
                            Seamless.LOG.debug("TunnelServer: sent proactive PING to {}", ep);
                        } catch (Exception e) {
                            Seamless.LOG.debug("TunnelServer: failed to send proactive PING to {}: {}", ep, e.getMessage());
                        }
                    }
                    lastPingTime = now;
                }

                Thread.sleep(500); // Check every 500ms
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Seamless.LOG.debug("TunnelServer proactive ping loop error: {}", e.getMessage());
            }
        }
    }

    /**
     * The UDP socket is not closed here because it was supplied by the caller. The pinger exits
     * within 500 ms, and runLoop exits after its current receive returns. With activeRemote
     * cleared, a bridge thread also breaks after its next read.
     */
    public void stop() {
        // Closing the bridge ends the TCP->UDP thread, which may be waiting in read.
        running = false;
        activeRemote = null;
        cleanupBridge();
    }

    private void runLoop() {
        // Datagrams longer than 1600 bytes are cut to that length. buf is reused on every pass, so
        // everything read through bb must be consumed before the next receive.
        byte[] buf = new byte[1600];

        while (running && !socket.isClosed()) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);

                int len = pkt.getLength();
                InetSocketAddress remote = new InetSocketAddress(pkt.getAddress(), pkt.getPort());
                if (!ReliableUdpChannel.looksLikeTunnelPacket(buf, len)) {
                    Seamless.LOG.debug("TunnelServer: received non-tunnel packet from {} (len={})", remote, len);
                    continue;
                }

                ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.BIG_ENDIAN);
                // Byte 3 is the type, after two magic bytes and one version byte, matching the
                // layout writeHeader produces.
                byte type = bb.get(3);
                String sid = ReliableUdpChannel.readSessionId(bb);

                Seamless.LOG.info("TunnelServer: received packet from {}: type={}, sessionId={}, len={}", remote, type, sid, len);

                // PING is answered to any sender address before the activeRemote check, but only
                // when the session ID matches.
                if (type == TunnelPacket.TYPE_PING) {
                    // Respond to PING so client detects server is reachable
                    // Verify session ID matches for PING too
                    if (!this.sessionId.equalsIgnoreCase(sid)) {
                        Seamless.LOG.warn("TunnelServer: received PING with wrong session ID: {} (expected {}) from {} - ignoring", sid, this.sessionId, remote);
                        continue;
                    }
                    Seamless.LOG.info("TunnelServer: received PING from {}, responding with PONG", remote);
                    ByteBuffer out = TunnelPacket.allocate(0).order(ByteOrder.BIG_ENDIAN);
                    TunnelPacket.writeHeader(out, TunnelPacket.TYPE_PONG, sessionId, 0, 0, 0);
                    byte[] bytes = out.array();
                    DatagramPacket reply = new DatagramPacket(bytes, bytes.length, remote);
                    socket.send(reply);
                    Seamless.LOG.info("TunnelServer: sent PONG to {}", remote);
                    continue;
                }

                // The session ID comparison ignores case.
                if (!this.sessionId.equalsIgnoreCase(sid)) {
                    Seamless.LOG.warn("TunnelServer: received packet with wrong session ID: {} (expected {}) from {}", sid, this.sessionId, remote);
                    continue;
                }

                if (type == TunnelPacket.TYPE_HELLO) {
                    // If we already have an active remote and this is from a different address, clean up old bridge
                    if (activeRemote != null && !remote.equals(activeRemote)) {
                        Seamless.LOG.info("P2P tunnel HELLO from {} - cleaning up old bridge from {}", remote, activeRemote);
                        cleanupBridge();
                    }

                    // This is set before startBridge because the new bridge thread compares its
                    // remote with activeRemote and exits when they differ.
                    activeRemote = remote;

                    // ACK hello
                    ByteBuffer out = TunnelPacket.allocate(0).order(ByteOrder.BIG_ENDIAN);
                    TunnelPacket.writeHeader(out, TunnelPacket.TYPE_HELLO_ACK, sessionId, 0, 0, 0);
                    byte[] bytes = out.array();
                    DatagramPacket reply = new DatagramPacket(bytes, bytes.length, remote);
                    socket.send(reply);

                    Seamless.LOG.info("P2P tunnel HELLO from {} -> bridging to localhost:{}", remote, targetTcpPort);
                    startBridge(remote);
                    continue;
                }

                // Only handle DATA/ACK from active remote
                if (activeRemote == null || !remote.equals(activeRemote)) {
                    if (type == TunnelPacket.TYPE_DATA || type == TunnelPacket.TYPE_ACK) {
                        Seamless.LOG.warn("Tunnel bridge received {} packet from {} but activeRemote={} (match={})",
                            type == TunnelPacket.TYPE_DATA ? "DATA" : "ACK", remote, activeRemote, activeRemote != null && remote.equals(activeRemote));
                    }
                    continue;
                }

                // For example, after the local server closes TCP, the bridge thread clears these
                // fields but activeRemote stays set. Peer DATA is then dropped here until a new
                // HELLO arrives.
                if (activeChannel == null || activeTcpOut == null) {
                    Seamless.LOG.warn("Tunnel bridge received packet but channel or TCP output is null (type={}, activeChannel={}, activeTcpOut={})",
                        type, activeChannel != null, activeTcpOut != null);
                    continue;
                }
                // Offsets 10, 14 and 18 hold seq, ack and payload length as written by
                // writeHeader. The mask reads the length as unsigned, from 0 to 65535.
                int seq = bb.getInt(10);
                int ack = bb.getInt(14);
                int payloadLen = bb.getShort(18) & 0xFFFF;
                // Moving to byte 20 makes onDataPacket read the payload from the first byte after
                // the header.
                bb.position(TunnelPacket.HEADER_LEN);

                if (type == TunnelPacket.TYPE_ACK) {
                    activeChannel.onAckPacket(ack);
                    Seamless.LOG.info("Tunnel bridge received ACK: ack={}", ack);
                } else if (type == TunnelPacket.TYPE_DATA) {
                    Seamless.LOG.info("Tunnel bridge received DATA packet: seq={}, ack={}, payloadLen={}", seq, ack, payloadLen);
                    // IMPORTANT: Process ACKs from data packets too (data packets can carry acks)
                    activeChannel.onAckPacket(ack);

                    // Deliver in-order packets if possible
                    byte[] payload = activeChannel.onDataPacket(bb, seq, payloadLen);
                    // After the new payload is written, buffered data is drained until
                    // tryDeliverBuffered returns null. A write failure is logged and the bridge is
                    // left open.
                    if (payload != null && payload.length > 0) {
                        try {
                            activeTcpOut.write(payload);
                            activeTcpOut.flush();
                            Seamless.LOG.info("Tunnel bridge received {} bytes from UDP, forwarded to TCP (integrated server)", payload.length);

                            // Try to deliver any buffered packets
                            byte[] buffered;
                            while ((buffered = activeChannel.tryDeliverBuffered()) != null) {
                                activeTcpOut.write(buffered);
                                activeTcpOut.flush();
                                Seamless.LOG.info("Tunnel bridge delivered buffered packet: {} bytes", buffered.length);
                            }
                        } catch (Exception e) {
                            Seamless.LOG.error("Tunnel bridge failed to write to integrated server: {}", e.getMessage(), e);
                        }
                    } else {
                        // Still try to deliver buffered packets
                        byte[] buffered;
                        // Even when this packet yields no payload, earlier buffered data may have
                        // become deliverable. A write failure stops draining for this packet only.
                        while ((buffered = activeChannel.tryDeliverBuffered()) != null) {
                            try {
                                activeTcpOut.write(buffered);
                                activeTcpOut.flush();
                                Seamless.LOG.info("Tunnel bridge delivered buffered packet: {} bytes", buffered.length);
                            } catch (Exception e) {
                                Seamless.LOG.error("Tunnel bridge failed to write buffered packet: {}", e.getMessage());
                                break;
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // Expected timeout - just log at debug level and continue
                Seamless.LOG.debug("TunnelServer UDP receive timeout (waiting for packets)");
                continue; // Continue loop instead of exiting
            } catch (SocketException e) {
                Seamless.LOG.error("TunnelServer UDP socket error: {} (socketClosed={})", e.getMessage(), socket.isClosed(), e);
                if (socket.isClosed()) {
                    break;
                }
            } catch (Exception e) {
                // Any other error is logged and the next packet is still received.
                Seamless.LOG.error("TunnelServer loop error: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Runs on the receive thread for each accepted HELLO. It closes the previous channel and TCP
     * socket, connects, publishes the new fields, then starts the bridge thread. activeChannel is
     * nulled before the old socket is closed, so the old thread's finally never sees its own
     * channel as active and leaves the new bridge's fields alone.
     */
    private void startBridge(InetSocketAddress remote) {
        InetSocketAddress savedRemote = activeRemote;

        // Close existing bridge before starting new one
        try {
            if (activeChannel != null) activeChannel.close();
        } catch (Exception ignored) {
        }
        activeChannel = null;
        activeTcpOut = null;

        try {
            if (activeTcpSocket != null) activeTcpSocket.close();
        } catch (Exception ignored) {
        }
        activeTcpSocket = null;

        try {
            Seamless.LOG.info("Connecting tunnel bridge to localhost:{}", targetTcpPort);
            // This blocks the receive thread until the connect succeeds or fails. On failure the
            // catch below clears the bridge fields, but activeRemote stays set.
            Socket tcp = new Socket("127.0.0.1", targetTcpPort);
            tcp.setTcpNoDelay(true);
            // Zero means no timeout: read waits until data arrives, EOF is reached or the socket
            // is closed.
            tcp.setSoTimeout(0); // No timeout - we'll handle reads in the loop
            Seamless.LOG.info("Tunnel bridge TCP socket connected to localhost:{}, isConnected={}, isClosed={}",
                targetTcpPort, tcp.isConnected(), tcp.isClosed());
            activeTcpSocket = tcp;
            activeTcpOut = tcp.getOutputStream();
            InputStream tcpIn = tcp.getInputStream();

            Seamless.LOG.info("Tunnel bridge connected to localhost:{}, creating UDP channel", targetTcpPort);
            ReliableUdpChannel chan = new ReliableUdpChannel(socket, remote, sessionId);
            activeChannel = chan;
            Seamless.LOG.info("Tunnel bridge ready for data transfer (activeChannel={}, activeTcpOut={})",
                activeChannel != null, activeTcpOut != null);

            // TCP -> UDP loop (from integrated server to remote peer)
            Thread tcpToUdp = new Thread(() -> {
                try {
                    Seamless.LOG.info("Tunnel bridge TCP->UDP thread started, waiting for data from integrated server");
                    Seamless.LOG.info("Tunnel bridge TCP socket status: isConnected={}, isClosed={}, isBound={}",
                        tcp.isConnected(), tcp.isClosed(), tcp.isBound());
                    // A single read can take up to four times chan.maxPayload() bytes, and the
                    // whole chunk is passed to sendData.
                    byte[] b = new byte[chan.maxPayload() * 4];
                    int r;
                    int totalBytes = 0;
                    long lastDataTime = System.currentTimeMillis();
                    long startTime = System.currentTimeMillis();

                    // Use continuous reading - if client stays connected, keep bridge alive
                    while ((r = tcpIn.read(b)) != -1) {
                        // Check if we should continue (only stop if running flag is false or remote changed)
                        if (!running || !remote.equals(activeRemote)) {
                            break;
                        }

                        if (r > 0) {
                            totalBytes += r;
                            lastDataTime = System.currentTimeMillis();
                            if (chan == null || socket.isClosed()) {
                                Seamless.LOG.warn("Tunnel bridge cannot send data (chan={}, socketClosed={})", chan != null, socket.isClosed());
                                break;
                            }
                            chan.sendData(b, 0, r);
                            Seamless.LOG.info("Tunnel bridge forwarded {} bytes from integrated server (total: {})", r, totalBytes);
                        } else if (r == 0) {
                            // No data read, but connection still open - continue waiting
                            Seamless.LOG.debug("Tunnel bridge read 0 bytes (connection still open)");
                        }
                    }

                    long timeSinceLastData = System.currentTimeMillis() - lastDataTime;
                    long totalTime = System.currentTimeMillis() - startTime;
                    // r is -1 only on EOF; a break leaves r holding the last positive count.
                    String closeReason = r == -1 ? "read=-1 (EOF)" : !running ? "running=false" : !remote.equals(activeRemote) ? "remote changed" : "unknown";
                    Seamless.LOG.warn("Tunnel bridge TCP->UDP loop ended: {} (read={}, totalBytes={}, timeSinceLastData={}ms, totalTime={}ms, socketClosed={}, socketConnected={})",
                        closeReason, r, totalBytes, timeSinceLastData, totalTime,
                        activeTcpSocket != null ? activeTcpSocket.isClosed() : "null",
                        activeTcpSocket != null ? activeTcpSocket.isConnected() : "null");
                } catch (SocketException e) {
                    Seamless.LOG.error("Tunnel bridge TCP->UDP socket error: {} (socketClosed={})", e.getMessage(),
                        activeTcpSocket != null ? activeTcpSocket.isClosed() : "null", e);
                } catch (IOException e) {
                    Seamless.LOG.error("Tunnel bridge TCP->UDP IO error: {}", e.getMessage(), e);
                } catch (Exception e) {
                    Seamless.LOG.error("Tunnel bridge TCP->UDP error: {}", e.getMessage(), e);
                } finally {
                    Seamless.LOG.info("Closing tunnel bridge (chan={}, activeTcpSocket={})", chan != null, activeTcpSocket != null);
                    // chan belongs to this thread, so it is closed even when a newer bridge has
                    // replaced the active fields.
                    if (chan != null) chan.close();
                    // Clears the shared active fields when this thread ends, unless a newer
                    // bridge has taken them.
                    if (activeChannel == chan) cleanupBridge();
                }
            }, "Seamless-P2P-tcpToUdp");
            tcpToUdp.setDaemon(true);
            tcpToUdp.start();

            Seamless.LOG.info("Tunnel bridge started successfully");
        } catch (Exception e) {
            Seamless.LOG.error("Tunnel bridge start failed: {}", e.getMessage(), e);
            cleanupBridge();
        }
    }

    /**
     * Called from stop, from a HELLO sent from a new address, from a failed bridge start and at
     * the end of the active bridge thread. Null fields are skipped, so repeated calls are
     * harmless. Closing the TCP socket makes a blocked read in the bridge thread throw, which ends
     * that thread.
     */
    private void cleanupBridge() {
        Seamless.LOG.info("Tunnel bridge cleanup started (activeChannel={}, activeTcpSocket={}, activeTcpOut={})",
            activeChannel != null, activeTcpSocket != null, activeTcpOut != null);

        try {
            if (activeChannel != null) {
                activeChannel.close();
                Seamless.LOG.debug("Tunnel bridge closed activeChannel");
            }
        } catch (Exception e) {
            Seamless.LOG.error("Tunnel bridge error closing channel: {}", e.getMessage());
        }
        activeChannel = null;
        activeTcpOut = null;

        try {
            if (activeTcpSocket != null) {
                boolean wasConnected = activeTcpSocket.isConnected();
                boolean wasClosed = activeTcpSocket.isClosed();
                activeTcpSocket.close();
                Seamless.LOG.info("Tunnel bridge closed TCP socket (wasConnected={}, wasClosed={})", wasConnected, wasClosed);
            }
        } catch (Exception e) {
            Seamless.LOG.error("Tunnel bridge error closing TCP socket: {}", e.getMessage());
        }
        activeTcpSocket = null;

        Seamless.LOG.info("Tunnel bridge cleanup completed");
    }
}
