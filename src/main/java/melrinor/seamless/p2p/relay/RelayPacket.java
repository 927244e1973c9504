/*
 * Immutable pair of a room code and a text payload that Gson turns into the JSON of one relay
 * broadcast.
 */
package melrinor.seamless.p2p.relay;

public class RelayPacket {

    private final String roomCode;
    private final String payload;

    public RelayPacket(String roomCode, String payload) {
        this.roomCode = roomCode;
        this.payload = payload;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public String getPayload() {
        return payload;
    }
}
