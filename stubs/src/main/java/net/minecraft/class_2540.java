// Stand-in for Minecraft's PacketByteBuf (class_2540), with the intermediary string methods.
package net.minecraft;

import net.minecraft.network.FriendlyByteBuf;

public class class_2540 extends FriendlyByteBuf {
    public class_2540() {}

    public class_2540(byte[] bytes) { super(bytes); }

    public class_2540 method_10814(String s) {
        writeUtf(s);
        return this;
    }

    public String method_19772() { return readUtf(); }
}
