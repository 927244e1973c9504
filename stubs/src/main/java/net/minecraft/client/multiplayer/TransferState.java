// Stand-in for Minecraft's TransferState; type only.
package net.minecraft.client.multiplayer;

public final class TransferState {
}
