// Stand-in for Minecraft's ConnectScreen (Mojang name of class_412): connects the way class_412 does.
package net.minecraft.client.gui.screens;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    /** The parent is the screen open now (the stand-in keeps it in class_310's field, not in Minecraft.screen). */
    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
            boolean quickPlay, TransferState transfer) {
        class_310 client = (class_310) mc;
        class_412.method_36877(client.field_1755, client, class_639.method_2950(address.toString()),
                new class_642(data.name, data.ip, class_642.class_8678.values()[data.type.ordinal()]), quickPlay, null);
    }
}
