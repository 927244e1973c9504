package melrinor.seamless.hosting;

import melrinor.seamless.Seamless;

import java.util.function.Consumer;

public class ServerHostManager {
    private final IServerHost serverHost;
    private final PortForwarding portForwarding;
    private boolean hosting = false;
    private int currentPort = 25565;

    public ServerHostManager(IServerHost serverHost) {
        this.serverHost = serverHost;
        this.portForwarding = new PortForwarding();
    }

    /**
     * Start hosting a server
     * @param port Port to use
     * @param onStarted Callback when server is started
     * @param onError Callback on error
     */
    public void startHosting(int port, Runnable onStarted, Consumer<String> onError) {
        // Check if server is already running
        // Wait a bit for server to fully start if it's starting
        boolean serverRunning = false;
        for (int i = 0; i < 5; i++) {
            serverRunning = serverHost.isServerRunning();
            if (serverRunning) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        if (serverRunning) {
            Seamless.LOG.debug("Server is already running, using existing server");
            hosting = true;
            currentPort = serverHost.getServerPort();
            // If port is not yet available, use the provided port as fallback
            if (currentPort <= 0) {
                currentPort = port;
            }
            
            // Set up port forwarding if not already done
            if (!portForwarding.isPortForwarded()) {
                boolean portForwarded = portForwarding.forwardPort(currentPort, "Minecraft Server - Seamless");
                if (!portForwarded) {
                    Seamless.LOG.warn("Failed to forward port automatically. Server may not be accessible from internet.");
                    // Continue anyway - server is running, just not accessible from internet
                }
            }
            
            if (onStarted != null) {
                onStarted.run();
            }
            return;
        }
        
        if (isHosting()) {
            onError.accept("Server is already running");
            return;
        }

        currentPort = port;

        // Try to forward port before starting the server
        boolean portForwarded = portForwarding.forwardPort(port, "Minecraft Server - Seamless");
        if (!portForwarded) {
            Seamless.LOG.warn("Failed to forward port automatically. Server may not be accessible from internet.");
            // Continue anyway - server will be accessible on local network at least
        }

        // Start server using the interface
        boolean started = serverHost.startServer(port, () -> {
            hosting = true;
            // Get the actual port being used from the server
            int actualPort = serverHost.getServerPort();
            if (actualPort > 0) {
                currentPort = actualPort;
            }
            
            // If the forwarded port differs from the actual one, move the forwarding
            if (portForwarded && actualPort > 0 && actualPort != port) {
                Seamless.LOG.debug("Server chose different port (requested: {}, actual: {}). Updating port forwarding.", port, actualPort);
                // Remove old port forwarding
                try {
                    portForwarding.removePortForwarding(port);
                } catch (Exception ignored) {}
                // Set up port forwarding for actual port
                boolean remapped = portForwarding.forwardPort(actualPort, "Minecraft Server - Seamless");
                if (!remapped) {
                    Seamless.LOG.warn("Failed to forward actual port {}. Server may not be accessible from internet.", actualPort);
                }
            }
            
            Seamless.LOG.debug("Server started on port {}", currentPort);
            if (onStarted != null) {
                onStarted.run();
            }
        }, error -> {
            hosting = false;
            // Clean up port forwarding on error
            if (portForwarding.isPortForwarded()) {
                int actualPort = getPort();
                if (actualPort > 0) {
                    portForwarding.removePortForwarding(actualPort);
                }
            }
            Seamless.LOG.error("Failed to start server: {}", error);
            if (onError != null) {
                onError.accept(error);
            }
        });

        if (!started) {
            // Clean up port forwarding if server didn't start
            if (portForwarding.isPortForwarded()) {
                int actualPort = getPort();
                if (actualPort > 0) {
                    portForwarding.removePortForwarding(actualPort);
                }
            }
            onError.accept("Failed to initiate server start");
        }
    }

    /**
     * Stop hosting the server
     */
    public void stopHosting() {
        if (!hosting) {
            return;
        }

        serverHost.stopServer();
        hosting = false;

        // Remove port forwarding
        if (portForwarding.isPortForwarded()) {
            portForwarding.removePortForwarding(currentPort);
        }

        Seamless.LOG.debug("Server stopped");
    }

    /**
     * Check if currently hosting
     */
    public boolean isHosting() {
        return hosting && serverHost.isServerRunning();
    }

    /**
     * Check if server is actually running (even if not started by this manager)
     */
    public boolean isServerActuallyRunning() {
        // This checks if the server is really running, even if it was started manually
        return serverHost.isServerRunning();
    }

    /**
     * Get server address (IP:Port)
     */
    public String getServerAddress() {
        if (!serverHost.isServerRunning()) {
            return null;
        }

        // Always get the ACTUAL port from the server (not what was requested)
        int actualPort = serverHost.getServerPort();
        if (actualPort > 0) {
            currentPort = actualPort;
        }

        // First try to get external IP if port forwarding is active
        if (portForwarding.isPortForwarded()) {
            String externalIP = portForwarding.getExternalIP();
            if (externalIP != null && !externalIP.isEmpty()) {
                Seamless.LOG.debug("Using external IP for server address (port forwarding active): {}:{}", externalIP, currentPort);
                return externalIP + ":" + currentPort;
            }
        }
        
        // If port forwarding is not active or external IP not available, use the server's local address
        String serverAddress = serverHost.getServerAddress();
        if (serverAddress != null && !serverAddress.isEmpty()) {
            return serverAddress;
        }

        // Fallback: Use local IP
        String localIP = portForwarding.getLocalIP();
        if (localIP != null && !localIP.isEmpty()) {
            return localIP + ":" + currentPort;
        }

        return null;
    }

    /**
     * Check if port is forwarded
     */
    public boolean isPortForwarded() {
        return portForwarding.isPortForwarded();
    }

    /**
     * Get current port (from actual server if running)
     */
    public int getPort() {
        // If server is running, get the actual port from the server
        if (serverHost.isServerRunning()) {
            int actualPort = serverHost.getServerPort();
            if (actualPort > 0) {
                currentPort = actualPort;
                return actualPort;
            }
        }
        return currentPort;
    }

    /**
     * Get world name
     */
    public String getWorldName() {
        if (!serverHost.isServerRunning()) {
            return null;
        }
        return serverHost.getWorldName();
    }

    /**
     * Get gamemode
     */
    public String getGamemode() {
        if (!serverHost.isServerRunning()) {
            return null;
        }
        return serverHost.getGamemode();
    }

    /**
     * Get difficulty
     */
    public String getDifficulty() {
        if (!serverHost.isServerRunning()) {
            return null;
        }
        return serverHost.getDifficulty();
    }

    /**
     * Get player count
     */
    public int getPlayerCount() {
        if (!serverHost.isServerRunning()) {
            return 0;
        }
        return serverHost.getPlayerCount();
    }

    /**
     * Get max players
     */
    public int getMaxPlayers() {
        if (!serverHost.isServerRunning()) {
            return 0;
        }
        return serverHost.getMaxPlayers();
    }

    /**
     * Cleanup resources
     */
    public void cleanup() {
        if (hosting) {
            stopHosting();
        }
        portForwarding.cleanup();
    }
}
