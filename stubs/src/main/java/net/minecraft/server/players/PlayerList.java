// Stand-in for Minecraft's PlayerList: the server's online players.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    protected final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    protected int maxPlayers = 8;

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getId().equals(id)) return p;
        }
        return null;
    }
}
