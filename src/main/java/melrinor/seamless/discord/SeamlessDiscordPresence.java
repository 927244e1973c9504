/*
 * Keeps one background connection to the local Discord client and lets game code push an activity
 * over it. connect() starts a reader thread, guarded by running. That thread opens the socket,
 * sends the handshake and answers pings. It publishes the channel once Discord sends its first
 * other frame, and it clears both running and channel when its loop ends. updatePresence() builds
 * a SET_ACTIVITY command and writes it on the caller's thread through the same channel. Writes
 * from both threads therefore go through the synchronized write().
 */
package melrinor.seamless.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import melrinor.seamless.Seamless;

import java.io.EOFException;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Discord Rich Presence over Discord's local IPC socket (discord-ipc-N). A daemon thread connects,
 * does the handshake and then reads Discord's replies until the socket closes. Without a running
 * Discord nothing happens beyond a debug log line.
 */
public final class SeamlessDiscordPresence {

    /** Application id of the Discord app whose name and assets the presence shows. */
    private static final String CLIENT_ID = "YOUR_DISCORD_APPLICATION_ID";

    /**
     * Opcodes of the IPC frame header. After the handshake, any frame other than close or ping
     * counts as Discord's answer.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    /**
     * Stays true from connect() until run() finishes, so at most one reader thread exists at a
     * time.
     */
    private static final AtomicBoolean running = new AtomicBoolean();
    /** Set once Discord has answered the handshake; null while disconnected. */
    private static volatile SocketChannel channel;

    private SeamlessDiscordPresence() {}

    /** Starts connecting in the background unless a connection is already up or in progress. */
    public static void connect() {
        // compareAndSet ensures that concurrent calls start only one thread.
        if (running.compareAndSet(false, true)) {
            Thread thread = new Thread(SeamlessDiscordPresence::run, "Seamless-DiscordIPC");
            // A daemon thread, so a blocked read cannot keep the JVM alive when the game exits.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static boolean isConnected() {
        return channel != null;
    }

    public static void requestRetryIfDisconnected() {
        if (!isConnected()) connect();
    }

    /**
     * Sets the activity. partyMax 0 leaves the party out; startEpochSeconds null leaves the
     * elapsed-time counter out. Does nothing while disconnected.
     */
    public static void updatePresence(String details, String state, int partySize, int partyMax, Long startEpochSeconds) {
        SocketChannel ch = channel;
        // The field is read once into ch, so a disconnect that clears it mid-method cannot make
        // the later write see null.
        if (ch == null) return;

        JsonObject activity = new JsonObject();
        activity.addProperty("details", details);
        activity.addProperty("state", state);
        // For example, partySize 2 with partyMax 8 adds party.size [2, 8]. A partyMax of 0 or less
        // leaves the party out.
        if (partyMax > 0) {
            JsonArray size = new JsonArray();
            size.add(partySize);
            size.add(partyMax);
            JsonObject party = new JsonObject();
            party.add("size", size);
            activity.add("party", party);
        }
        if (startEpochSeconds != null) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", startEpochSeconds);
            activity.add("timestamps", timestamps);
        }
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        // A fresh nonce for each command. run() reads the replies without matching them against
        // it.
        command.addProperty("nonce", UUID.randomUUID().toString());

        try {
            write(ch, OP_FRAME, command.toString());
        } catch (IOException e) {
            // A failed write is only logged, and the connection state is left to the reader
            // thread.
            Seamless.LOG.debug("Discord presence update failed: {}", e.toString());
        }
    }

    private static void run() {
        // try-with-resources closes the socket on every exit path, including a close frame, end of
        // stream and other I/O errors.
        try (SocketChannel ch = open()) {
            if (ch == null) {
                Seamless.LOG.debug("Discord IPC socket not found; Discord is probably not running");
                return;
            }
            JsonObject handshake = new JsonObject();
            handshake.addProperty("v", 1);
            handshake.addProperty("client_id", CLIENT_ID);
            write(ch, OP_HANDSHAKE, handshake.toString());
            while (true) {
                // The 8-byte header holds the opcode and then the payload length, both
                // little-endian through readFully's byte order.
                ByteBuffer header = readFully(ch, 8);
                int op = header.getInt();
                // The payload is exactly as long as the header says. A length of 0 decodes to an
                // empty string.
                String json = StandardCharsets.UTF_8.decode(readFully(ch, header.getInt())).toString();
                if (op == OP_CLOSE) {
                    Seamless.LOG.debug("Discord closed the IPC connection: {}", json);
                    break;
                } else if (op == OP_PING) {
                    // A ping's payload is echoed back unchanged as the pong.
                    write(ch, OP_PONG, json);
                } else if (channel == null) {
                    channel = ch;
                    Seamless.LOG.debug("Connected to Discord IPC");
                }
            }
        } catch (IOException e) {
            Seamless.LOG.debug("Discord IPC connection ended: {}", e.toString());
        } finally {
            // The channel is cleared before running is reset, so a connect() after this point sees
            // a disconnected state and can start a fresh thread.
            channel = null;
            running.set(false);
        }
    }

    /** The first discord-ipc-0..9 socket that accepts a connection, or null. */
    private static SocketChannel open() {
        // Uses XDG_RUNTIME_DIR, then TMPDIR, then /tmp, skipping any that is unset or blank.
        String dir = System.getenv("XDG_RUNTIME_DIR");
        if (dir == null || dir.isBlank()) dir = System.getenv("TMPDIR");
        if (dir == null || dir.isBlank()) dir = "/tmp";
        // Tries discord-ipc-0 through discord-ipc-9 in order and skips any socket that fails to
        // open. UnsupportedOperationException covers platforms where Unix domain sockets are not
        // supported.
        for (int i = 0; i < 10; i++) {
            try {
                return SocketChannel.open(UnixDomainSocketAddress.of(Path.of(dir, "discord-ipc-" + i)));
            } catch (IOException | UnsupportedOperationException ignored) {
            }
        }
        return null;
    }

    /** Frame: little-endian opcode, little-endian length, UTF-8 JSON. */
    private static synchronized void write(SocketChannel ch, int op, String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        // For example, a 20-byte payload gives a 28-byte buffer: 4 bytes of opcode, 4 of length
        // and 20 of payload.
        ByteBuffer buf = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(payload.length).put(payload).flip();
        // A channel write may send only part of the buffer, so the loop repeats until all of it is
        // sent.
        while (buf.hasRemaining()) {
            ch.write(buf);
        }
    }

    private static ByteBuffer readFully(SocketChannel ch, int length) throws IOException {
        // Little-endian, so the caller's getInt calls decode the header fields correctly.
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            // A negative read means end of stream. The exception lets run() log it and clean up.
            if (ch.read(buf) < 0) throw new EOFException("closed by Discord");
        }
        // Flipped so the caller reads from position 0.
        return buf.flip();
    }
}
