// Stand-in for Minecraft's UserBanListEntry / BannedPlayerEntry (class_3336): one player's ban.
package net.minecraft;

public class class_3336 {
    final class_11560 player;

    public class_3336(class_11560 player) { this.player = player; }
}
