// Stand-in for Minecraft's IntegratedServer (class_1132), intermediary name.
package net.minecraft;

import net.minecraft.client.server.IntegratedServer;

public class class_1132 extends IntegratedServer {
    public class_1132() {}
}
