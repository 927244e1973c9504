// Stand-in for the Discord desktop client's local IPC: listens on $XDG_RUNTIME_DIR/discord-ipc-0 and prints each activity it is sent.
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Frames are a little-endian opcode and length, then UTF-8 JSON. The handshake (op 0) is answered
 * with a READY dispatch, SET_ACTIVITY commands (op 1) are printed and echoed, pings (op 3) get a
 * pong (op 4).
 */
public final class DiscordStandIn {
    private DiscordStandIn() {
    }

    public static void main(String[] args) throws IOException {
        String dir = System.getenv("XDG_RUNTIME_DIR");
        Path path = Path.of(dir == null || dir.isBlank() ? "/tmp" : dir, "discord-ipc-0");
        Files.deleteIfExists(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            System.out.println("Discord stand-in listening on " + path);
            while (true) {
                SocketChannel client = server.accept();
                Thread thread = new Thread(() -> serve(client), "discord-ipc");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private static void serve(SocketChannel client) {
        try (client) {
            while (true) {
                ByteBuffer header = read(client, 8);
                int op = header.getInt();
                JsonObject json = JsonParser.parseString(StandardCharsets.UTF_8.decode(read(client, header.getInt())).toString())
                        .getAsJsonObject();
                // Any client_id is accepted here and READY carries only the version, while the
                // Discord client checks the id and also sends the user and config in READY.
                if (op == 0) {
                    System.out.println("HANDSHAKE client_id=" + json.get("client_id").getAsString());
                    write(client, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1}}");
                } else if (op == 1 && json.has("cmd") && json.get("cmd").getAsString().equals("SET_ACTIVITY")) {
                    JsonObject activity = json.getAsJsonObject("args").getAsJsonObject("activity");
                    System.out.println("ACTIVITY " + activity);
                    json.add("data", activity);
                    write(client, 1, json.toString());
                } else if (op == 2) {
                    return;
                } else if (op == 3) {
                    write(client, 4, json.toString());
                }
            }
        } catch (IOException e) {
            System.out.println("Discord client left: " + e.getMessage());
        }
    }

    private static ByteBuffer read(SocketChannel channel, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            if (channel.read(buf) < 0) throw new EOFException("closed");
        }
        return buf.flip();
    }

    private static void write(SocketChannel channel, int op, String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(payload.length).put(payload).flip();
        while (buf.hasRemaining()) {
            channel.write(buf);
        }
    }
}
