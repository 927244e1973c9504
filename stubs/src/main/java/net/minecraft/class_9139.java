// Stand-in for Minecraft's PacketCodec (class_9139), intermediary name of StreamCodec.
package net.minecraft;

import net.minecraft.network.codec.StreamCodec;

public interface class_9139<B, V> extends StreamCodec<B, V> {
}
