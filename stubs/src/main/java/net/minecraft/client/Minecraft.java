// Stand-in for Minecraft's client singleton (Mojang name; class_310 extends it).
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static volatile Minecraft instance;

    public LocalPlayer player;
    public Screen screen;
    public KeyboardHandler keyboardHandler = new KeyboardHandler();
    protected IntegratedServer singleplayerServer;
    protected ClientPacketListener connection;
    protected File gameDirectory;

    protected Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public ClientPacketListener getConnection() { return connection; }

    public File getGameDirectory() { return gameDirectory; }

    /**
     * Runs at once on any thread; Minecraft hands off-thread calls to its main thread.
     */
    public void execute(Runnable task) { task.run(); }
}
