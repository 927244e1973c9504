/*
 * Builds the 20-byte big-endian header used by every tunnel packet type.
 */
package melrinor.seamless.p2p.tunnel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class TunnelPacket {
    static final short MAGIC = (short) 0x534D; // 'SM'
    static final byte VERSION = 1;

    static final byte TYPE_PING = 1;
    static final byte TYPE_PONG = 2;
    static final byte TYPE_HELLO = 3;
    static final byte TYPE_HELLO_ACK = 4;
    static final byte TYPE_DATA = 5;
    static final byte TYPE_ACK = 6;

    static final int HEADER_LEN = 20;

    static ByteBuffer allocate(int payloadLen) {
        return ByteBuffer.allocate(HEADER_LEN + payloadLen).order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Bytes: 0–1 magic, 2 version, 3 type, 4–9 session ID, 10–13 seq, 14–17 ack, 18–19 payload
     * length.
     */
    static void writeHeader(ByteBuffer bb, byte type, String sessionId, int seq, int ack, int payloadLen) {
        bb.putShort(MAGIC);
        bb.put(VERSION);
        bb.put(type);

        byte[] sid = sessionId.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 6; i++) {
            // IDs are cut to six bytes and shorter ones padded with '0', so "ab" becomes "ab0000".
            bb.put(i < sid.length ? sid[i] : (byte) '0');
        }
        bb.putInt(seq);
        bb.putInt(ack);
        bb.putShort((short) payloadLen);
    }
}
