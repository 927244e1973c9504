// Stand-in for Minecraft's IntegratedServer (the singleplayer server).
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {}
}
