package melrinor.seamless.p2p;

/**
 * One connection candidate (address a peer can be reached at). The field names are the wire
 * format: Gson writes and reads them as-is in the realtime candidate broadcast. protocol is
 * null (left out of the JSON) unless a caller names one.
 */
public class Candidate {
    private CandidateType type;
    private String ip;
    private int port;
    private String protocol;

    /** For Gson. */
    public Candidate() {
    }

    public Candidate(CandidateType type, String ip, int port) {
        this(type, ip, port, null);
    }

    public Candidate(CandidateType type, String ip, int port, String protocol) {
        this.type = type;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
    }

    public CandidateType getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }
}
