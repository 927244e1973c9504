// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with read and write indexes.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.IntFunction;

import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() { data = new byte[64]; }

    public FriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, writerIndex); }

    public FriendlyByteBuf writeByte(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2 + 1);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("end of buffer");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /**
     * Unlike Minecraft, which throws once a VarInt runs past five bytes, this loop keeps reading
     * until it meets a byte without the high bit or reaches the end of the buffer.
     */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    /**
     * No length limit applies here, while Minecraft refuses strings over 32767 characters on both
     * write and read, so an oversized string that Minecraft would reject passes through this stub.
     */
    public FriendlyByteBuf writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public String readUtf() {
        int len = readVarInt();
        if (len > writerIndex - readerIndex) throw new IndexOutOfBoundsException("string past end of buffer");
        String s = new String(data, readerIndex, len, StandardCharsets.UTF_8);
        readerIndex += len;
        return s;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public <T> void writeCollection(Collection<T> items, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(items.size());
        for (T item : items) encoder.encode(this, item);
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory,
            StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int n = readVarInt();
        C items = factory.apply(n);
        for (int i = 0; i < n; i++) items.add(decoder.decode(this));
        return items;
    }
}
