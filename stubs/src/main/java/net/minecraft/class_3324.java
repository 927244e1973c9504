// Stand-in for Minecraft's PlayerManager / PlayerList (class_3324): players, count, max, bans.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.players.PlayerList;

public class class_3324 extends PlayerList {
    public final Set<UUID> bannedIds = ConcurrentHashMap.newKeySet();

    public class_3222 method_14602(UUID id) { return (class_3222) getPlayer(id); }
    public List<class_3222> method_14571() { return players.stream().map(p -> (class_3222) p).toList(); }
    public int method_14574() { return players.size(); }
    public int method_14592() { return maxPlayers; }

    public void add(class_3222 player) { players.add(player); }
    public void remove(class_3222 player) { players.remove(player); }

    public void ban(GameProfile profile) { bannedIds.add(profile.getId()); }
}
