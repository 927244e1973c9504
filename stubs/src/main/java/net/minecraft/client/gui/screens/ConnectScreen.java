// Stand-in for Minecraft's ConnectScreen: records the address it was asked to connect to.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    public static volatile ServerAddress lastAddress;

    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
            boolean quickPlay, TransferState transfer) {
        lastAddress = address;
    }
}
