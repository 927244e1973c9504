// Stand-in for Minecraft's ConnectScreen (class_412): connects over TCP, logs in under the session's name and UUID, shows the outcome.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class class_412 extends SubScreen {
    private String status;

    private class_412(class_437 parent, String address) {
        super(parent, "Connect to Server");
        this.status = "Connecting to " + address + "...";
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address,
                                    class_642 info, boolean quickPlay, class_9112 cookieStorage) {
        String text = address.method_2952() + ":" + address.method_2954();
        class_412 screen = new class_412(parent, text);
        client.method_1507(screen);
        Thread connector = new Thread(() -> screen.connect(client, address, text), "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    /** Logs in (see class_1132), then waits on the connection until it closes. */
    private void connect(class_310 client, class_639 address, String text) {
        Socket socket = new Socket();
        boolean joined = false;
        try {
            socket.connect(new InetSocketAddress(address.method_2952(), address.method_2954()), 5000);
            class_320 session = client.method_1548();
            // A one-line text login replaces the game's handshake and login packets, and the
            // server must answer OK or DENIED with a reason.
            socket.getOutputStream().write(("LOGIN " + session.method_1676() + " " + session.method_44717() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if (!"OK".equals(answer)) {
                throw new IOException(answer == null ? "Connection closed" : answer.replaceFirst("^DENIED ", ""));
            }
            joined = true;
            client.execute(() -> {
                status = "Connected to " + text;
                client.joinedServer(socket);
            });
            while (in.read() >= 0) {
                // the stand-in game has no packets
            }
        } catch (IOException e) {
            if (!joined) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                String reason = e.getMessage();
                client.execute(() -> status = "Failed to connect: " + reason);
                return;
            }
        }
        client.execute(() -> {
            if (client.serverConnection == socket) {
                client.method_72099();
                status = "Disconnected from " + text;
                client.method_1507(this);
            }
        });
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, status, field_22789 / 2, field_22790 / 2, 0xFFFFFF);
    }
}
