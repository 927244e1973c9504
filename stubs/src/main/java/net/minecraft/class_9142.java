// Stand-in for Minecraft's PacketDecoder (class_9142): reads a value from a buffer.
package net.minecraft;

@FunctionalInterface
public interface class_9142<I, T> {
    T decode(I buffer);
}
