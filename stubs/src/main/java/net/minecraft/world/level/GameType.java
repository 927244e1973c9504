// Stand-in for Minecraft's GameType (Mojang name of the game mode enum).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() { return ordinal(); }
}
