/*
 * Immutable description of a session: room code, host address and port, display name and an expiry
 * as epoch milliseconds.
 */
package melrinor.seamless.session;

public class SessionInfo {

    private final String code;
    private final String ip;
    private final int port;
    private final String serverName;
    private final long expiresAt;

    public SessionInfo(String code, String ip, int port, String serverName, long expiresAt) {
        this.code = code;
        this.ip = ip;
        this.port = port;
        this.serverName = serverName;
        this.expiresAt = expiresAt;
    }

    public String getCode() { return code; }
    public String getIp() { return ip; }
    public int getPort() { return port; }
    public String getServerName() { return serverName; }
    public long getExpiresAt() { return expiresAt; }

    public String getServerAddress() {
        // For host "example" and port 25565 this gives "example:25565".
        return ip + ":" + port;
    }

    public boolean isExpired() {
        // The comparison is strictly greater, so the session still counts as live at exactly
        // expiresAt.
        return System.currentTimeMillis() > expiresAt;
    }
}
