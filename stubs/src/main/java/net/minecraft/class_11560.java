// Stand-in for Minecraft's NameAndId / PlayerConfigEntry (class_11560): a player as the server's lists keep them.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public record class_11560(UUID comp_4422, String comp_4423) {
    public class_11560(GameProfile profile) { this(profile.getId(), profile.getName()); }
}
