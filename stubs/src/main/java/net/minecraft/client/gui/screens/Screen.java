// Stand-in for Minecraft's Screen (Mojang name); type only.
package net.minecraft.client.gui.screens;

public class Screen {
}
