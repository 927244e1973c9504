// Stand-in for Minecraft's ServerPlayerEntity (class_3222), intermediary name.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class class_3222 extends ServerPlayer {
    /**
     * The handler is made with the player here, while the game assigns it when the player logs in.
     */
    public class_3244 field_13987 = new class_3244();

    public class_3222(class_3218 level, GameProfile profile) {
        super(level, profile);
        connection = field_13987;
        connection.player = this;
    }

    public UUID method_5667() { return gameProfile.getId(); }
    public GameProfile method_7334() { return gameProfile; }
    public class_2561 method_5477() { return class_2561.method_43470(gameProfile.getName()); }
    public class_3218 method_51469() { return (class_3218) level(); }
}
