// Stand-in for Minecraft's MinecraftServer: player list, level, save properties and LAN state, under both name sets.
package net.minecraft.server;

import net.minecraft.class_1267;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3242;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public abstract class MinecraftServer {
    private final class_3324 playerList = new class_3324();
    private final class_3218 level = new class_3218(this);
    private final WorldProperties worldData = new WorldProperties();
    private final class_3242 field_4563 = new class_3242();
    private class_1934 defaultGameMode = class_1934.field_9215;
    protected boolean running = true;
    protected boolean published;
    protected int port = -1;

    /** Save properties; public so the reflective method_150/method_207 lookups can call them. */
    public static class WorldProperties implements class_5219 {
        public String levelName = "world";
        public class_1267 difficulty = class_1267.field_5802;

        @Override
        public class_1267 method_207() { return difficulty; }
        @Override
        public String method_150() { return levelName; }
    }

    public class_3218 level() { return level; }

    public class_3242 method_3787() { return field_4563; }

    public class_3324 method_3760() { return playerList; }
    public PlayerList getPlayerList() { return playerList; }

    public class_1934 method_3790() { return defaultGameMode; }
    public class_1934 getDefaultGameType() { return defaultGameMode; }
    public void method_3838(class_1934 mode) { defaultGameMode = mode; }

    public class_5219 method_27728() { return worldData; }
    /**
     * The boolean is ignored here and the difficulty is always set, while the game's server leaves
     * a locked difficulty alone unless that flag is true.
     */
    public void method_3776(class_1267 difficulty, boolean forced) { worldData.difficulty = difficulty; }

    public boolean method_3860() { return published; }
    public boolean isPublished() { return method_3860(); }
    public int method_3756() { return port; }
    public int getPort() { return method_3756(); }
    public boolean method_3806() { return running; }
    public boolean isRunning() { return method_3806(); }
    public String method_3819() { return published ? "127.0.0.1" : ""; }
    public String getLocalIp() { return method_3819(); }

    public boolean method_3763(class_1934 mode, boolean cheats, int port) { return publish(mode, cheats, port); }
    public boolean publishServer(GameType mode, boolean cheats, int port) {
        return method_3763(class_1934.values()[mode.getId()], cheats, port);
    }

    /** Opens the world to LAN: records the mode and port (class_1132 also opens its listener). */
    protected boolean publish(class_1934 mode, boolean cheats, int port) {
        defaultGameMode = mode;
        this.port = port;
        published = true;
        return true;
    }

    /**
     * This runs the task at once on the calling thread, while Minecraft's server queues a task
     * that comes from another thread for its own thread.
     */
    public void execute(Runnable task) { task.run(); }
}
