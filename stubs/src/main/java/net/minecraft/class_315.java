// Stand-in for Minecraft's GameOptions (class_315): passed to the options screen only.
package net.minecraft;

public class class_315 {
}
