/*
 * Holds one decoded relay_data broadcast: the sender, a sequence number (0 when the sender gave
 * none) and the raw bytes, stored and returned as given.
 */
package melrinor.seamless.session.realtime;

public final class RelayDataMessage {

    private final long seq;
    private final String from;
    private final byte[] data;

    public RelayDataMessage(long seq, String from, byte[] data) {
        this.seq = seq;
        this.from = from;
        this.data = data;
    }

    public long getSeq() {
        return seq;
    }

    public String getFrom() {
        return from;
    }

    public byte[] getData() {
        return data;
    }
}
