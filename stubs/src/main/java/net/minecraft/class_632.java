// Stand-in for Minecraft's ClientAdvancementManager (class_632); type only.
package net.minecraft;

public class class_632 {
}
