// Stand-in for Minecraft's Formatting (class_124): formatting is ignored by the stand-in.
package net.minecraft;

public enum class_124 {
    field_1067
}
