// Stand-in for Minecraft's UserBanList / BannedPlayerList (class_3335): the server's banned players.
package net.minecraft;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3335 {
    private final Set<UUID> ids = ConcurrentHashMap.newKeySet();

    public boolean method_74006(class_3336 entry) { return ids.add(entry.player.comp_4422()); }
    public boolean method_14650(class_11560 player) { return ids.contains(player.comp_4422()); }
}
