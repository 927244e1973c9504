// Stand-in for Minecraft's Click (class_11909): a mouse click at x (comp_4798), y (comp_4799) with a button (method_74245).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int method_74245) {
}
