/*
 * Wraps one DatagramSocket. bind opens it on a port and starts a background thread that receives
 * datagrams. Each datagram goes to the registered listener, with its sender as an ip:port string.
 * send and sendReply transmit from the same socket, so replies leave from the bound port. bind
 * must come before send and getLocalPort, which use the socket field it sets.
 */
package melrinor.seamless.p2p;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BiConsumer;

public class UdpTransport {

    private DatagramSocket socket;
    /**
     * Null until set; datagrams received while it is null are dropped.
     */
    private BiConsumer<byte[], String> packetListenerWithSender;

    public void bind(int port) throws Exception {
        socket = new DatagramSocket(port);
        startListener();
    }

    private void startListener() {
        new Thread(() -> {
            try {
                // One 4096-byte buffer serves every receive, and longer datagrams are truncated to
                // that size. Each delivery copies only the received length, so the next receive
                // cannot overwrite the listener's array.
                byte[] buffer = new byte[4096];

                while (!socket.isClosed()) {
                    DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
                    // Blocks until a datagram arrives; closing the socket makes receive throw,
                    // which ends the loop through the outer catch.
                    socket.receive(pkt);

                    if (packetListenerWithSender != null) {
                        int len = pkt.getLength();
                        byte[] data = Arrays.copyOf(buffer, len);
                        String fromIp = pkt.getAddress() != null ? pkt.getAddress().getHostAddress() : "";
                        int fromPort = pkt.getPort();
                        // The sender becomes one string of host address, a colon and port, the
                        // same form sendReply parses.
                        packetListenerWithSender.accept(data, fromIp + ":" + fromPort);
                    }
                }
            } catch (Exception ignored) {}

        }, "Seamless-UDP-Listener").start();
    }

    /** المستمع يحتاج إرسال العنوان (ip:port) ليتمكن من الرد للمرسل. */
    public void setPacketListenerWithSender(BiConsumer<byte[], String> listener) {
        this.packetListenerWithSender = listener;
    }

    /**
     * Resolves ip through InetSocketAddress; throws NullPointerException if bind has not run,
     * because socket is still null.
     */
    public void send(byte[] data, String ip, int port) throws Exception {
        DatagramPacket pkt = new DatagramPacket(
                data, data.length,
                new InetSocketAddress(ip, port)
        );
        socket.send(pkt);
    }

    /** إرسال رد لنفس العنوان (ip:port) الذي خرج منه الطلب. */
    public boolean sendReply(byte[] data, String fromAddress) {
        // Returns false when bind never ran or no sender is given.
        if (socket == null || fromAddress == null) return false;
        try {
            // Splitting at the last colon keeps IPv6 host parts, which contain colons, whole: a
            // host part followed by :5000 yields port 5000.
            int colon = fromAddress.lastIndexOf(':');
            // No colon, or one at index 0, means there is no host part, so no reply is sent.
            if (colon <= 0) return false;
            String ip = fromAddress.substring(0, colon);
            int port = Integer.parseInt(fromAddress.substring(colon + 1));
            send(data, ip, port);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void close() {
        // Closing also ends the listener thread, whose blocked receive then throws.
        if (socket != null) socket.close();
    }
}
