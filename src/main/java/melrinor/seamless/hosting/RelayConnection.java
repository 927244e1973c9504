/*
 * Tunnels one Minecraft TCP connection between a host and a joiner, either over RealtimeService
 * broadcasts or through a separate relay server reached by plain TCP. In broadcast mode each side
 * reads its local socket in CHUNK_SIZE pieces and sends each piece as a relay_data broadcast
 * tagged with its role and a per-direction sequence number. The receiving side puts pieces back in
 * sequence order before writing them to its own local socket. The host opens its local-server
 * connection on the first joiner chunk, while the joiner listens on an OS-chosen local port for
 * Minecraft to connect to. In custom-relay mode each side sends a HOST or JOIN line with the room
 * code, then copies bytes both ways on two pipe threads, with hostMode and joinerMode blocking a
 * second start until teardown clears them.
 */
package melrinor.seamless.hosting;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import melrinor.seamless.Seamless;
import melrinor.seamless.session.SessionInfo;
import melrinor.seamless.session.realtime.RealtimeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Connect without port forwarding by tunneling Minecraft TCP through our backend.
 * - Host: connects to local MC, relays realtime relay data <-> local socket.
 * - Joiner: starts local server, listens for client, relays local socket <-> realtime relay data.
 * Uses RealtimeService broadcasts to carry chunked TCP bytes.
 */
public class RelayConnection {

    /**
     * Size of the read buffer in every pipe, so it is also the largest payload of one relay_data
     * broadcast before Base64 encoding.
     */
    private static final int CHUNK_SIZE = 4096;
    private static final Gson GSON = new Gson();

    private RealtimeService realtimeService;
    /**
     * Set by the first start call on each side and cleared on stop or teardown; the pipe loops
     * also check it to end reading and to skip logging errors caused by a deliberate stop.
     */
    private final AtomicBoolean hostMode = new AtomicBoolean(false);
    private final AtomicBoolean joinerMode = new AtomicBoolean(false);

    // Host side
    private volatile Socket hostTcpSocket;
    private volatile java.io.OutputStream hostTcpOut;
    private volatile Thread hostReadThread;
    /**
     * Sequence numbers for outgoing host chunks, reset to 0 each time a new local server
     * connection is opened.
     */
    private final AtomicLong hostSeq = new AtomicLong(0);
    /**
     * Joiner chunks that arrived ahead of their turn, keyed by sequence number and drained by
     * writeInOrder.
     */
    private final ConcurrentSkipListMap<Long, byte[]> hostPendingFromJoiner = new ConcurrentSkipListMap<>();
    private final AtomicLong hostNextSeqToWrite = new AtomicLong(0);

    // Joiner side
    private volatile ServerSocket joinerServerSocket;
    private volatile Socket joinerClientSocket;
    private volatile java.io.OutputStream joinerClientOut;
    private volatile Thread joinerReadThread;
    private final AtomicLong joinerSeq = new AtomicLong(0);
    private final ConcurrentSkipListMap<Long, byte[]> joinerPendingFromHost = new ConcurrentSkipListMap<>();
    /**
     * Sequence number of the next host chunk the joiner may write to the Minecraft client; chunks
     * with a higher number wait in joinerPendingFromHost.
     */
    private final AtomicLong joinerNextSeqToWrite = new AtomicLong(0);

    // Custom relay - eigener Server
    private volatile Socket customHostRelaySocket;
    private volatile Socket customHostLocalSocket;
    private volatile Thread customHostRelayToLocalThread;

    private volatile Thread customHostLocalToRelayThread;
    private volatile ServerSocket customJoinerServerSocket;
    private volatile Socket customJoinerClientSocket;
    private volatile Socket customJoinerRelaySocket;
    private volatile Thread customJoinerAcceptAndPipeThread;

    public RelayConnection(RealtimeService realtimeService) {
        this.realtimeService = realtimeService;
    }

    public RelayConnection() {
        this.realtimeService = null;
    }

    public void setRealtimeService(RealtimeService realtimeService) {
        this.realtimeService = realtimeService;
    }

    // --- Host: consume relay data, write to local MC; accept TCP -> relay_data ---

    public void startHost(String roomCode, int localServerPort) {
        // Broadcast mode needs the realtime service, so without one the host does nothing.
        if (realtimeService == null) return;
        if (!hostMode.compareAndSet(false, true)) return;

        // Host and joiner both install their handler through this same setter, and both stop
        // methods pass null to it.
        realtimeService.setRelayDataListener(msg -> {
            // Only the opposite role's chunks are acted on, so the host's own broadcasts are
            // ignored here.
            if (!"joiner".equals(msg.getFrom())) return;
            byte[] chunk = msg.getData();
            if (chunk == null || chunk.length == 0) return;
            try {
                // The local server connection is opened on the first joiner chunk and again after
                // closeHostTcp has cleared it, so a reconnecting joiner gets a fresh connection.
                if (hostTcpSocket == null || !hostTcpSocket.isConnected()) {
                    Socket s = new Socket("127.0.0.1", localServerPort);
                    hostTcpSocket = s;
                    hostTcpOut = s.getOutputStream();
                    // Both directions restart at sequence 0 with an empty pending map, matching
                    // the joiner's own counters starting from 0 for a new connection.
                    hostNextSeqToWrite.set(0);
                    hostSeq.set(0);
                    hostPendingFromJoiner.clear();
                    hostReadThread = new Thread(() -> pipeHostTcpToRelay(s, roomCode), "Seamless-Relay-HostRead");
                    hostReadThread.setDaemon(true);
                    hostReadThread.start();
                }
                java.io.OutputStream out = hostTcpOut;
                if (out != null) {
                    // A read of hostTcpOut into a local keeps a concurrent closeHostTcp from
                    // turning it null between the check and the write.
                    writeInOrder(msg.getSeq(), chunk, hostPendingFromJoiner, hostNextSeqToWrite, out);
                }
            } catch (IOException e) {
                Seamless.LOG.debug("Relay host TCP write: {}", e.getMessage());
                // Closing clears hostTcpSocket, so the next joiner chunk reconnects instead of
                // writing to a dead stream.
                closeHostTcp();
            }
        });

        Seamless.LOG.debug("Relay host active for room {} -> localhost:{}", roomCode, localServerPort);
    }

    private void pipeHostTcpToRelay(Socket socket, String roomCode) {
        try (java.io.InputStream in = socket.getInputStream()) {
            byte[] buf = new byte[CHUNK_SIZE];
            int n;
            // read returns -1 at end of stream, which ends the loop; hostMode is checked after
            // each read, so a stop takes effect at the next chunk or when the closed socket makes
            // read throw.
            while ((n = in.read(buf)) > 0 && hostMode.get()) {
                // A full buffer is sent without copying because sendRelayData has already turned
                // it into a Base64 string before the next read overwrites it; a short read is
                // copied to exactly n bytes.
                byte[] chunk = n == buf.length ? buf : Arrays.copyOf(buf, n);
                sendRelayData(roomCode, "host", hostSeq.getAndIncrement(), chunk);
            }
        } catch (IOException e) {
            if (hostMode.get()) Seamless.LOG.debug("Relay host TCP read: {}", e.getMessage());
        } finally {
            // Clearing the socket here lets the relay listener open a new local connection when
            // the joiner sends again.
            closeHostTcp();
        }
    }

    private void closeHostTcp() {
        try {
            if (hostTcpSocket != null) hostTcpSocket.close();
        } catch (IOException ignored) {}
        hostTcpSocket = null;
        hostTcpOut = null;
    }

    // --- Joiner: start local server, accept client, relay local <-> relay_data ---

    public void startJoiner(String roomCode, Consumer<Integer> onLocalPortReady, Consumer<String> onError) {
        if (realtimeService == null) {
            if (onError != null) onError.accept("Relay not available");
            return;
        }
        // A second call while the joiner is active returns without invoking either callback.
        if (!joinerMode.compareAndSet(false, true)) return;

        try {
            // Port 0 lets the OS choose a free port, which is then reported through
            // onLocalPortReady.
            joinerServerSocket = new ServerSocket(0);
            int port = joinerServerSocket.getLocalPort();

            // Chunks that arrive before a client is accepted find joinerClientOut null and are
            // dropped, not buffered.
            realtimeService.setRelayDataListener(msg -> {
                if (!"host".equals(msg.getFrom())) return;
                byte[] chunk = msg.getData();
                if (chunk == null || chunk.length == 0) return;
                if (joinerClientOut != null) {
                    try {
                        writeInOrder(msg.getSeq(), chunk, joinerPendingFromHost, joinerNextSeqToWrite, joinerClientOut);
                    } catch (IOException e) {
                        Seamless.LOG.debug("Relay joiner write: {}", e.getMessage());
                        stopJoiner();
                    }
                }
            });

            // The port is handed out before accept because accept blocks the calling thread until
            // Minecraft connects to it.
            onLocalPortReady.accept(port);

            Socket client = joinerServerSocket.accept();
            joinerClientSocket = client;
            joinerClientOut = client.getOutputStream();
            // Counters are reset once the client socket exists, so the first chunk this joiner
            // sends carries sequence 0.
            joinerNextSeqToWrite.set(0);
            joinerSeq.set(0);
            joinerPendingFromHost.clear();

            joinerReadThread = new Thread(() -> pipeJoinerTcpToRelay(client, roomCode), "Seamless-Relay-JoinerRead");
            joinerReadThread.setDaemon(true);
            joinerReadThread.start();

            Seamless.LOG.debug("Relay joiner: client connected, tunneling to room {}", roomCode);
        } catch (IOException e) {
            // Clearing the flag lets a later startJoiner try again after a failed bind or accept.
            joinerMode.set(false);
            if (onError != null) onError.accept("Relay port failed: " + e.getMessage());
        }
    }

    private void pipeJoinerTcpToRelay(Socket socket, String roomCode) {
        try (java.io.InputStream in = socket.getInputStream()) {
            byte[] buf = new byte[CHUNK_SIZE];
            int n;
            // Same loop as the host pipe, but it does not close the socket when the stream ends;
            // stopJoiner does that.
            while ((n = in.read(buf)) > 0 && joinerMode.get()) {
                byte[] chunk = n == buf.length ? buf : Arrays.copyOf(buf, n);
                sendRelayData(roomCode, "joiner", joinerSeq.getAndIncrement(), chunk);
            }
        } catch (IOException e) {
            if (joinerMode.get()) Seamless.LOG.debug("Relay joiner TCP read: {}", e.getMessage());
        }
    }

    /**
     * Builds {"from": role, "seq": n, "b": Base64 bytes} and broadcasts it under the event name
     * relay_data, which the other side's listener decodes into getFrom, getSeq and getData.
     */
    private void sendRelayData(String roomCode, String from, long seq, byte[] chunk) {
        if (realtimeService == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("from", from);
        o.addProperty("seq", seq);
        o.addProperty("b", Base64.getEncoder().encodeToString(chunk));
        realtimeService.sendBroadcast("relay_data", GSON.toJson(o));
    }

    /** Buffers the chunk and writes all consecutive pending chunks starting at the next expected sequence number. */
    private void writeInOrder(long seq, byte[] chunk, ConcurrentSkipListMap<Long, byte[]> pending, AtomicLong nextSeq, java.io.OutputStream out) throws IOException {
        // A chunk with the same seq as one still pending replaces it.
        pending.put(seq, chunk);
        // Example: with next at 0, seq 1 arrives and is only stored; then seq 0 arrives, 0 and
        // then 1 are written, next becomes 2, and the loop stops when seq 2 is missing.
        while (true) {
            long next = nextSeq.get();
            byte[] b = pending.remove(next);
            if (b == null) return;
            out.write(b);
            // Flushing each chunk pushes it to the local socket immediately instead of waiting for
            // later chunks.
            out.flush();
            nextSeq.lazySet(next + 1);
        }
    }

    public void stopHost() {
        // The flag is cleared before the socket is closed, so the read thread's resulting
        // IOException is not logged.
        hostMode.set(false);
        closeHostTcp();
        // Also tears down custom-relay sockets, so stopHost ends whichever host mode is running.
        closeCustomHostSockets();
        if (hostReadThread != null) hostReadThread.interrupt();
        if (realtimeService != null) realtimeService.setRelayDataListener(null);
    }

    public void stopJoiner() {
        joinerMode.set(false);
        closeCustomJoinerSockets();
        try {
            // Closing the client socket unblocks the joiner read thread; closing the server socket
            // makes a startJoiner still blocked in accept throw, which clears joinerMode there.
            if (joinerClientSocket != null) joinerClientSocket.close();
            if (joinerServerSocket != null) joinerServerSocket.close();
        } catch (IOException ignored) {}
        joinerClientSocket = null;
        joinerClientOut = null;
        joinerServerSocket = null;
        if (joinerReadThread != null) joinerReadThread.interrupt();
        if (realtimeService != null) realtimeService.setRelayDataListener(null);
    }

    /** True if relay can be used (RealtimeService set). */
    public boolean isRelayAvailable() {
        return realtimeService != null;
    }

    /**
     * Realtime carries the traffic, so there is no relay server address. Returns null.
     */
    public String getRelayAddress() {
        return null;
    }

    /**
     * Join session via relay (Realtime tunnel). Returns 127.0.0.1:port for Minecraft to connect.
     */
    public void connectViaRelay(SessionInfo sessionInfo, Consumer<String> onSuccess, Consumer<String> onError) {
        // The session code becomes the room code carried in every tunnel message.
        String code = sessionInfo.getCode();
        if (code == null || code.isEmpty()) {
            if (onError != null) onError.accept("No session code");
            return;
        }
        if (realtimeService == null) {
            if (onError != null) onError.accept("Relay not available");
            return;
        }
        // startJoiner blocks until Minecraft connects, so onSuccess receives the address before
        // this call returns.
        startJoiner(code, localPort -> {
            if (onSuccess != null) onSuccess.accept("127.0.0.1:" + localPort);
        }, onError);
    }

    // --- Custom relay (eigener Relay-Server) ---

    private static final byte[] PREFIX_HOST = "HOST ".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PREFIX_JOIN = "JOIN ".getBytes(StandardCharsets.UTF_8);

    /**
     * Host-Seite: Verbindet zum eigenen Relay-Server (Host TCP), leitet Traffic zu localhost:localServerPort.
     */
    public void startHostWithCustomRelay(String relayHost, int relayPort, String roomCode, int localServerPort) {
        // Custom relay mode does not use realtimeService, so only the mode flag is checked; all
        // network work runs on the new thread so the caller is not blocked.
        if (!hostMode.compareAndSet(false, true)) return;

        Thread t = new Thread(() -> {
            try {
                // The socket is stored before connecting so closeCustomHostSockets can close it
                // while a connect of up to 10 seconds is still pending.
                Socket relaySocket = customHostRelaySocket = new Socket();
                relaySocket.connect(new InetSocketAddress(relayHost, relayPort), 10000);
                // Handshake is the ASCII line "HOST " + roomCode + "\n", written before any game
                // bytes.
                relaySocket.getOutputStream().write(PREFIX_HOST);
                relaySocket.getOutputStream().write((roomCode + "\n").getBytes(StandardCharsets.UTF_8));
                relaySocket.getOutputStream().flush();

                // The local server connection is opened only after the relay handshake has been
                // sent.
                Socket localSocket = new Socket("127.0.0.1", localServerPort);

                customHostRelaySocket = relaySocket;
                customHostLocalSocket = localSocket;

                Seamless.LOG.debug("Custom relay host connected to {}:{} for room {}", relayHost, relayPort, roomCode);

                java.io.InputStream relayIn = relaySocket.getInputStream();
                java.io.OutputStream relayOut = relaySocket.getOutputStream();
                java.io.InputStream localIn = localSocket.getInputStream();
                java.io.OutputStream localOut = localSocket.getOutputStream();

                customHostRelayToLocalThread = new Thread(() -> pipeStreams(relayIn, localOut, "relay->local"), "Seamless-CustomRelay-Host-R2L");
                customHostLocalToRelayThread = new Thread(() -> pipeStreams(localIn, relayOut, "local->relay"), "Seamless-CustomRelay-Host-L2R");
                customHostRelayToLocalThread.setDaemon(true);
                customHostLocalToRelayThread.setDaemon(true);
                customHostRelayToLocalThread.start();
                customHostLocalToRelayThread.start();
                // Waiting for both pipes keeps this thread alive until the tunnel ends, so the
                // finally block runs teardown only once both directions have stopped.
                customHostRelayToLocalThread.join();
                customHostLocalToRelayThread.join();
            } catch (Exception e) {
                Seamless.LOG.warn("Custom relay host error: {}", e.getMessage());
            } finally {
                // Clearing the flag on any exit lets startHost or startHostWithCustomRelay run
                // again.
                hostMode.set(false);
                closeCustomHostSockets();
            }
        }, "Seamless-CustomRelay-Host");
        t.setDaemon(true);
        t.start();
    }

    private void pipeStreams(java.io.InputStream in, java.io.OutputStream out, String label) {
        byte[] buf = new byte[CHUNK_SIZE];
        try {
            int n;
            // Unlike the broadcast pipes, bytes are copied straight through with no sequence
            // numbers, since one TCP connection already keeps them in order.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            // Closing both sockets when either direction ends makes the other direction's blocked
            // read fail, so both pipe threads finish.
            closeCustomHostSockets();
        }
    }

    private void closeCustomHostSockets() {
        try { if (customHostRelaySocket != null) customHostRelaySocket.close(); } catch (IOException ignored) {}
        try { if (customHostLocalSocket != null) customHostLocalSocket.close(); } catch (IOException ignored) {}
        customHostRelaySocket = null;
        customHostLocalSocket = null;
    }

    /**
     * Joiner-Seite: Lokaler Server, bei Minecraft-Connect Verbindung zum eigenen Relay-Server herstellen (JOIN).
     */
    public void connectViaCustomRelay(String relayHost, int relayPort, String roomCode, Consumer<String> onSuccess, Consumer<String> onError) {
        if (roomCode == null || roomCode.isEmpty()) {
            if (onError != null) onError.accept("Kein Session-Code");
            return;
        }
        // Unlike the broadcast path, a second call is reported through onError.
        if (!joinerMode.compareAndSet(false, true)) {
            if (onError != null) onError.accept("Relay bereits aktiv");
            return;
        }

        try {
            // Port 0 gives an OS-chosen free port; the relay server is not contacted until
            // Minecraft connects here.
            customJoinerServerSocket = new ServerSocket(0);
            int port = customJoinerServerSocket.getLocalPort();
            // Success is reported as soon as the local port exists, before any client or relay
            // connection.
            if (onSuccess != null) onSuccess.accept("127.0.0.1:" + port);

            customJoinerAcceptAndPipeThread = new Thread(() -> {
                try {
                    // Only one client is accepted; teardown closes the server socket, so a new
                    // call is needed for another connection.
                    Socket clientSocket = customJoinerServerSocket.accept();
                    customJoinerClientSocket = clientSocket;
                    Socket relaySocket = customJoinerRelaySocket = new Socket();
                    // Connect timeout is 15 seconds, and the handshake that follows is "JOIN " +
                    // roomCode + "\n".
                    relaySocket.connect(new InetSocketAddress(relayHost, relayPort), 15000);
                    relaySocket.getOutputStream().write(PREFIX_JOIN);
                    relaySocket.getOutputStream().write((roomCode + "\n").getBytes(StandardCharsets.UTF_8));
                    relaySocket.getOutputStream().flush();
                    customJoinerRelaySocket = relaySocket;

                    Seamless.LOG.debug("Custom relay joiner connected to {}:{} for room {}", relayHost, relayPort, roomCode);

                    java.io.InputStream relayIn = relaySocket.getInputStream();
                    java.io.OutputStream relayOut = relaySocket.getOutputStream();
                    java.io.InputStream clientIn = clientSocket.getInputStream();
                    java.io.OutputStream clientOut = clientSocket.getOutputStream();

                    Thread relayToClientThread = new Thread(() -> pipeStreamsJoiner(relayIn, clientOut), "Seamless-CustomRelay-J-R2C");
                    Thread clientToRelayThread = new Thread(() -> pipeStreamsJoiner(clientIn, relayOut), "Seamless-CustomRelay-J-C2R");
                    relayToClientThread.setDaemon(true);
                    clientToRelayThread.setDaemon(true);
                    relayToClientThread.start();
                    clientToRelayThread.start();
                    // Joining both pipes holds this thread until both directions end, after which
                    // the finally block clears joinerMode and closes every socket.
                    relayToClientThread.join();
                    clientToRelayThread.join();
                } catch (Exception e) {
                    Seamless.LOG.warn("Custom relay joiner error: {}", e.getMessage());
                    // Errors on this thread, including timeouts, reach the caller through onError
                    // even though onSuccess has already been called.
                    if (onError != null) onError.accept(e.getMessage());
                } finally {
                    joinerMode.set(false);
                    closeCustomJoinerSockets();
                }
            }, "Seamless-CustomRelay-Joiner");
            customJoinerAcceptAndPipeThread.setDaemon(true);
            customJoinerAcceptAndPipeThread.start();
        } catch (IOException e) {
            joinerMode.set(false);
            if (onError != null) onError.accept("Relay port failed: " + e.getMessage());
        }
    }

    private void pipeStreamsJoiner(java.io.InputStream in, java.io.OutputStream out) {
        byte[] buf = new byte[CHUNK_SIZE];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            // Ending either direction closes the client, relay and server sockets, so the opposite
            // pipe's read fails and it exits too.
            closeCustomJoinerSockets();
        }
    }

    private void closeCustomJoinerSockets() {
        try { if (customJoinerClientSocket != null) customJoinerClientSocket.close(); } catch (IOException ignored) {}
        try { if (customJoinerRelaySocket != null) customJoinerRelaySocket.close(); } catch (IOException ignored) {}
        // The listening socket is closed as well, which also makes a pending accept throw when
        // stopJoiner calls this.
        try { if (customJoinerServerSocket != null) customJoinerServerSocket.close(); } catch (IOException ignored) {}
        customJoinerClientSocket = null;
        customJoinerRelaySocket = null;
        customJoinerServerSocket = null;
    }
}
