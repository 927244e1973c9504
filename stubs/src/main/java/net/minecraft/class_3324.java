// Stand-in for Minecraft's PlayerManager / PlayerList (class_3324): players, count, max, bans.
package net.minecraft;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.players.PlayerList;

public class class_3324 extends PlayerList {
    private final class_3335 bans = new class_3335();

    public class_3222 method_14602(UUID id) { return (class_3222) getPlayer(id); }
    /**
     * This returns a fresh unmodifiable copy, while the game returns its live player list.
     */
    public List<class_3222> method_14571() { return players.stream().map(p -> (class_3222) p).toList(); }
    public int method_14574() { return players.size(); }
    public int method_14592() { return maxPlayers; }

    public void add(class_3222 player) { players.add(player); }
    public void remove(class_3222 player) { players.remove(player); }

    public class_3335 method_14563() { return bans; }
}
