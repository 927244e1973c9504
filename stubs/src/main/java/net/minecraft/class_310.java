// Stand-in for Minecraft's MinecraftClient (class_310): the client singleton holding screen, world, player and server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 extends net.minecraft.client.Minecraft {
    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();
    public final class_312 field_1729 = new class_312();
    public final class_315 field_1690 = new class_315();
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_329 field_1705 = new class_329();
    /** Set when a singleplayer world is entered. */
    public class_1132 integratedServer;
    public class_634 networkHandler;
    /** The connection to a server joined through the connect screen. */
    public Socket serverConnection;
    private final class_1041 window = new class_1041(854, 480);
    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(File runDirectory, String userName, UUID uuid) {
        this.field_1697 = runDirectory;
        this.gameDirectory = runDirectory;
        this.session = new class_320(userName, uuid);
    }

    public static class_310 method_1551() {
        return (class_310) net.minecraft.client.Minecraft.getInstance();
    }

    public class_320 method_1548() {
        return session;
    }

    public class_1041 method_22683() {
        return window;
    }

    public String method_1515() {
        return "1.21.11";
    }

    public class_1132 method_1576() {
        return integratedServer;
    }

    @Override
    public class_1132 getSingleplayerServer() {
        return integratedServer;
    }

    public boolean method_1496() {
        return integratedServer != null;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    @Override
    public class_634 getConnection() {
        return networkHandler;
    }

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.init(this, window.method_4486(), window.method_4502());
        }
    }

    /** Enters a singleplayer world: starts its integrated server with the local player on it. */
    public void enterWorld(String levelName) {
        integratedServer = new class_1132(levelName);
        integratedServer.method_3760().add(new class_3222(integratedServer.level(),
                new GameProfile(session.method_44717(), session.method_1676())));
        field_1724 = new class_746();
        field_1687 = new class_638();
        networkHandler = new class_634();
        method_1507(null);
    }

    /** Joined a server: there is a player and a world, but no integrated server. */
    public void joinedServer(Socket connection) {
        serverConnection = connection;
        field_1724 = new class_746();
        field_1687 = new class_638();
        networkHandler = new class_634();
    }

    /** Disconnects and goes back to the title screen. */
    public void method_72099() {
        if (integratedServer != null) integratedServer.shutdown();
        if (serverConnection != null) {
            try {
                serverConnection.close();
            } catch (IOException ignored) {
            }
        }
        this.serverConnection = null;
        this.field_1724 = null;
        this.field_1687 = null;
        this.integratedServer = null;
        this.networkHandler = null;
        method_1507(new class_442());
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called by the launcher once per tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
