// Stand-in for Minecraft's Player entity: just its game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public abstract class Player {
    protected final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) { this.gameProfile = gameProfile; }

    public GameProfile getGameProfile() { return gameProfile; }
    public UUID getUUID() { return gameProfile.getId(); }
}
