// Stand-in for Minecraft's StatHandler (class_3469): passed to the stats screen only.
package net.minecraft;

public class class_3469 {
}
