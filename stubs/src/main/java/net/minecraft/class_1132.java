// Stand-in for Minecraft's IntegratedServer (class_1132): the singleplayer server; publishing opens a loopback listener where players log in.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;

/**
 * The login is one line each way: the client sends {@code LOGIN <name> <uuid>}, the server answers
 * {@code OK} or {@code DENIED <reason>}. A logged-in connection is a player until it closes.
 */
public class class_1132 extends IntegratedServer {
    private ServerSocket listener;

    public class_1132(String levelName) {
        ((WorldProperties) method_27728()).levelName = levelName;
    }

    @Override
    protected boolean publish(class_1934 mode, boolean cheats, int port) {
        try {
            listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        method_3787().listener = listener;
        Thread accept = new Thread(this::accept, "LAN listener");
        accept.setDaemon(true);
        accept.start();
        return super.publish(mode, cheats, listener.getLocalPort());
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = listener.accept();
                Thread serve = new Thread(() -> serve(socket), "LAN connection");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        class_3222 player = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line = in.readLine();
            String[] login = line == null ? new String[0] : line.split(" ");
            if (login.length != 3 || !login[0].equals("LOGIN")) return;
            UUID id = UUID.fromString(login[2]);
            if (method_3760().method_14563().method_14650(new class_11560(id, login[1]))) {
                out.write("DENIED You are banned from this server.\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            player = new class_3222(level(), new GameProfile(id, login[1]));
            player.field_13987.onDisconnect = () -> close(socket);
            method_3760().add(player);
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            while (in.read() >= 0) {
                // the stand-in game has no packets; the player stays until the connection closes
            }
        } catch (IOException | IllegalArgumentException e) {
            // the connection ended
        } finally {
            if (player != null) method_3760().remove(player);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Stops the server when the world is left: the listener and every player's connection close. */
    public void shutdown() {
        running = false;
        published = false;
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        for (class_3222 player : method_3760().method_14571()) {
            player.field_13987.method_52396(class_2561.method_43470("Server closed"));
        }
    }
}
