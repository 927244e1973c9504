// Stand-in for Minecraft's Selectable (class_6379): whether the element takes part in input.
package net.minecraft;

public interface class_6379 {
    default boolean method_37303() {
        return true;
    }
}
