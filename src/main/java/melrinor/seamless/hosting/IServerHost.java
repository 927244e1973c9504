package melrinor.seamless.hosting;

import java.util.function.Consumer;

/**
 * Controls a running in-process server.
 */
public interface IServerHost {

    // Server lifecycle
    boolean startServer(int port, Runnable onReady, Consumer<String> onError);

    /**
     * Counterpart to startServer, which reports readiness or failure through callbacks as well as
     * its boolean result.
     */
    void stopServer();

    boolean isServerRunning();

    int getServerPort();

    // Server info

    String getServerAddress();

    // Status snapshot
    String getWorldName();
    String getGamemode();
    String getDifficulty();
    int getPlayerCount();
    int getMaxPlayers();
}
