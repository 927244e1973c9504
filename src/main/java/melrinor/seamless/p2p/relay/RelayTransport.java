/*
 * Carries raw bytes over the realtime service: send encodes them as Base64 inside a RelayPacket
 * and broadcasts its JSON under the event name "relay", while receive parses that JSON, decodes
 * the payload and passes the bytes to the listener.
 */
package melrinor.seamless.p2p.relay;

import com.google.gson.Gson;

import melrinor.seamless.session.realtime.RealtimeService;

import java.util.Base64;
import java.util.function.Consumer;

public class RelayTransport {
    private final RealtimeService realtime;
    private final Gson gson = new Gson();
    private Consumer<byte[]> packetListener;

    public RelayTransport(RealtimeService realtime) {
        this.realtime = realtime;
    }

    public void send(String roomCode, byte[] data) {

        RelayPacket packet = new RelayPacket(
                roomCode,
                Base64.getEncoder().encodeToString(data)
        );

        String json = gson.toJson(packet);

        realtime.sendBroadcast("relay", json);
    }

    public void receive(String json) {

        RelayPacket packet = gson.fromJson(json, RelayPacket.class);

        byte[] decoded = Base64.getDecoder().decode(packet.getPayload());

        // With no listener set, the decoded bytes are dropped; setPacketListener replaces any
        // earlier listener.
        if (packetListener != null) {
            packetListener.accept(decoded);
        }
    }

    public void setPacketListener(Consumer<byte[]> listener) {
        this.packetListener = listener;
    }
}
