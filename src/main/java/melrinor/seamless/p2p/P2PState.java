/*
 * Process-wide static store for the current host and join session IDs. The volatile fields make a
 * value set on one thread visible to readers on other threads. Setters normalize their input, and
 * the clear methods set null.
 */
package melrinor.seamless.p2p;

/**
 * Clientseitiger P2P-Zustand: hält die Host- und die Join-Session-ID.
 *
 * Session-IDs werden beim Setzen in Grossbuchstaben umgewandelt und von Leerzeichen befreit.
 */
public final class P2PState {

    private static volatile String hostSessionId;
    private static volatile String joinSessionId;

    private P2PState() {
    }

    public static void setHostSessionId(String sessionId) {
        hostSessionId = normalize(sessionId);
    }

    public static String getHostSessionId() {
        return hostSessionId;
    }

    public static void clearHostSessionId() {
        hostSessionId = null;
    }

    public static void setJoinSessionId(String sessionId) {
        joinSessionId = normalize(sessionId);
    }

    public static String getJoinSessionId() {
        return joinSessionId;
    }

    public static void clearJoinSessionId() {
        joinSessionId = null;
    }

    private static String normalize(String s) {
        if (s == null) {
            return null;
        }
        // Example: " ab 12c" becomes "AB12C". toUpperCase follows the default locale, and a null
        // input stays null, so setting null acts like clearing.
        return s.toUpperCase().replaceAll("\\s+", "");
    }
}
