/*
 * Performs one STUN Binding exchange over a caller-supplied UDP socket to learn the public IPv4
 * address and port that socket maps to. discoverSrflx builds a 20 byte request with a random 12
 * byte transaction ID, sends it once and waits for one datagram up to the timeout. It hands that
 * datagram to parseBindingResponse, which checks cookie, message type and transaction ID before
 * walking the attributes. Every failure, including a timeout or an unresolvable host, returns null
 * instead of throwing. The socket keeps the given timeout after the call.
 */
package melrinor.seamless.p2p;

import melrinor.seamless.Seamless;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Minimaler STUN (RFC5389) Bindungs-Client für IPv4 UDP.
 *
 * Nur dazu gedacht, einen Server-Reflexiven (srflx) Kandidaten zu erhalten, damit Clients über NAT erreichbar sind.
 *
 * Sendet eine Bindungsanfrage und parst XOR-MAPPED-ADDRESS oder MAPPED-ADDRESS aus der Antwort.
 */
public final class StunClient {

    /**
     * The fixed STUN magic cookie is written into each request, required in responses and used as
     * the XOR key for mapped addresses.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    /**
     * A fresh random transaction ID per request lets the parser reject any response not answering
     * this exact request.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private static final int ATTR_MAPPED_ADDRESS = 0x0001;
    private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;

    private StunClient() {
    }

    public static InetSocketAddress discoverSrflx(DatagramSocket socket, String stunHost, int stunPort, int timeoutMs) {
        try {
            socket.setSoTimeout(timeoutMs);

            byte[] txId = new byte[12];
            RNG.nextBytes(txId);

            byte[] req = buildBindingRequest(txId);

            DatagramPacket packet = new DatagramPacket(req, req.length, new InetSocketAddress(stunHost, stunPort));
            socket.send(packet);

            byte[] buf = new byte[1500];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            // Only one datagram is read. If the first one to arrive is not the matching response,
            // parsing yields null and there is no retry.
            socket.receive(resp);

            byte[] responseBytes = Arrays.copyOf(buf, resp.getLength());
            InetSocketAddress addr = parseBindingResponse(responseBytes, txId);

            if (addr != null) {
                Seamless.LOG.info("STUN srflx discovered: {}:{}", addr.getHostString(), addr.getPort());
            } else {
                Seamless.LOG.warn("STUN response received but no mapped address parsed (responseLen={})", responseBytes.length);
                // Zur Fehlersuche Header und Attribute der Antwort protokollieren
                if (responseBytes.length >= 20) {
                    int msgType = readU16(responseBytes, 0);
                    int msgLen = readU16(responseBytes, 2);
                    int cookie = readI32(responseBytes, 4);
                    Seamless.LOG.debug("STUN response: msgType=0x{}, msgLen={}, cookie=0x{}", Integer.toHexString(msgType), msgLen, Integer.toHexString(cookie));
                    // Protokolliere ein paar Attribute, falls vorhanden
                    int off = 20;
                    // end is clamped to both the bytes received and the declared length. This
                    // logging loop moves on by padded lengths without checking that a value fits,
                    // and only its loop condition stops it.
                    int end = Math.min(responseBytes.length, 20 + msgLen);
                    int attrCount = 0;
                    while (off + 4 <= end) {
                        int attrType = readU16(responseBytes, off); off += 2;
                        int attrLen = readU16(responseBytes, off); off += 2;
                        Seamless.LOG.debug("STUN attribute {}: type=0x{}, len={}", attrCount++, Integer.toHexString(attrType), attrLen);
                        // Rounds up to a multiple of 4 to skip STUN attribute padding, e.g. 5
                        // becomes 8 and 8 stays 8.
                        int padded = (attrLen + 3) & ~3;
                        off += padded;
                    }
                }
            }
            return addr;
        } catch (Exception e) {
            Seamless.LOG.warn("STUN srflx discovery failed: {}", e.getMessage());
            return null;
        }
    }

    private static byte[] buildBindingRequest(byte[] txId) {
        // The request is header only: type 0x0001, length 0 because there are no attributes, the
        // cookie in bytes 4 to 7 and the transaction ID in bytes 8 to 19.
        byte[] out = new byte[20];

        int msgType = 0x0001; // Bindungsanfrage
        int msgLen = 0x0000;

        out[0] = (byte) ((msgType >> 8) & 0xFF);
        out[1] = (byte) (msgType & 0xFF);
        out[2] = (byte) ((msgLen >> 8) & 0xFF);
        out[3] = (byte) (msgLen & 0xFF);

        writeInt(out, 4, MAGIC_COOKIE);
        System.arraycopy(txId, 0, out, 8, 12);

        return out;
    }

    private static InetSocketAddress parseBindingResponse(byte[] msg, byte[] expectedTxId) {
        if (msg.length < 20) return null;

        int msgType = readU16(msg, 0);
        int msgLen = readU16(msg, 2);
        int cookie = readI32(msg, 4);

        // The checks run in order: cookie, then type 0x0101 for a success response, then
        // transaction ID. Any mismatch returns null, so error responses give no address.
        if (cookie != MAGIC_COOKIE) return null;
        if (msgType != 0x0101) return null; // Bindungsantwort

        // Überprüfung der Transaktions-ID
        if (!Arrays.equals(Arrays.copyOfRange(msg, 8, 20), expectedTxId)) return null;

        int off = 20;
        int end = Math.min(msg.length, 20 + msgLen);
        while (off + 4 <= end) {
            int attrType = readU16(msg, off);
            int attrLen = readU16(msg, off + 2);
            int valueOff = off + 4;
            // Stops at an attribute whose value would run past end, so a truncated message gives
            // null instead of an out of bounds read.
            if (valueOff + attrLen > end) break;

            // The first attribute in message order that yields an IPv4 address wins, whether it is
            // XOR-MAPPED or MAPPED. An attribute that fails to parse is skipped and the walk goes
            // on.
            if (attrType == ATTR_XOR_MAPPED_ADDRESS) {
                InetSocketAddress mapped = parseXorMappedAddress(msg, valueOff, attrLen, cookie);
                if (mapped != null) return mapped;
            } else if (attrType == ATTR_MAPPED_ADDRESS) {
                InetSocketAddress mapped = parseMappedAddress(msg, valueOff, attrLen);
                if (mapped != null) return mapped;
            }

            // Advances past the value plus padding: attrLen 8 moves 8 bytes, attrLen 6 also moves
            // 8.
            off = valueOff + ((attrLen + 3) & ~3);
        }

        return null;
    }

    private static InetSocketAddress parseMappedAddress(byte[] msg, int off, int len) {
        // Value layout: byte 1 is the family, bytes 2 and 3 the port, bytes 4 to 7 the address.
        // Only family 0x01 (IPv4) is decoded, and any other family returns null.
        if (len < 8) return null;
        int family = msg[off + 1] & 0xFF;
        int port = readU16(msg, off + 2);
        if (family == 0x01 && len >= 8) {
            String ip = ((msg[off + 4] & 0xFF) + "." + (msg[off + 5] & 0xFF) + "." + (msg[off + 6] & 0xFF) + "." + (msg[off + 7] & 0xFF));
            return new InetSocketAddress(ip, port);
        }
        return null;
    }

    private static InetSocketAddress parseXorMappedAddress(byte[] msg, int off, int len, int cookie) {
        if (len < 8) return null;
        int family = msg[off + 1] & 0xFF;
        int xPort = readU16(msg, off + 2);
        // Port wird XORed mit dem oberen 16 Bits des Cookies
        int port = xPort ^ (cookie >>> 16);

        if (family == 0x01 && len >= 8) {
            // IPv4
            int b0 = (msg[off + 4] & 0xFF) ^ ((cookie >>> 24) & 0xFF);
            int b1 = (msg[off + 5] & 0xFF) ^ ((cookie >>> 16) & 0xFF);
            int b2 = (msg[off + 6] & 0xFF) ^ ((cookie >>> 8) & 0xFF);
            int b3 = (msg[off + 7] & 0xFF) ^ (cookie & 0xFF);
            String ip = b0 + "." + b1 + "." + b2 + "." + b3;
            return new InetSocketAddress(ip, port);
        }

        // Keine IPv6-Logik hier.
        return null;
    }

    private static int readU16(byte[] b, int off) {
        // Reads big-endian as an unsigned value in 0..65535.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static int readI32(byte[] b, int off) {
        // Reads big-endian into a signed int, which matches MAGIC_COOKIE exactly when compared.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int off, int v) {
        // Writes big-endian, so MAGIC_COOKIE becomes the bytes 21 12 A4 42.
        b[off] = (byte) ((v >>> 24) & 0xFF);
        b[off + 1] = (byte) ((v >>> 16) & 0xFF);
        b[off + 2] = (byte) ((v >>> 8) & 0xFF);
        b[off + 3] = (byte) (v & 0xFF);
    }
}
