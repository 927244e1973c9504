// Stand-in for Minecraft's Click (class_11909): a mouse click at a position.
package net.minecraft;

public record class_11909(double x, double y, int button) {
}
