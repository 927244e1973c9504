// Stand-in for Minecraft's LocalPlayer (the client's own player); type only.
package net.minecraft.client.player;

public class LocalPlayer {
}
