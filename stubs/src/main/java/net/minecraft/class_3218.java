// Stand-in for Minecraft's ServerWorld (class_3218), intermediary name.
package net.minecraft;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class class_3218 extends ServerLevel {
    public class_3218(MinecraftServer server) { super(server); }

    public MinecraftServer method_8503() { return getServer(); }
}
