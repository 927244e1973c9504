// Stand-in for Minecraft's ValueFirstEncoder (class_9141): writes a value into a buffer.
package net.minecraft;

@FunctionalInterface
public interface class_9141<O, T> {
    void encode(T value, O buffer);
}
