package melrinor.seamless.hosting;

import melrinor.seamless.Seamless;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

/**
 * Server hosting implementation for NeoForge.
 */
public class NeoForgeServerHost implements IServerHost {
    private MinecraftServer server;
    private int serverPort = -1;
    private boolean running = false;
    /**
     * The server whose LAN listener stopServer closed. It still reports itself published, so it
     * counts as not running until startServer publishes it again.
     */
    private MinecraftServer closedServer;
    private String cachedServerAddress = null;
    private long lastAddressCheck = 0;
    /**
     * Window in milliseconds during which getServerAddress returns the cached address.
     */
    private static final long ADDRESS_CACHE_DURATION = 1000; // Cache address for 1 second to avoid spam

    @Override
    public boolean startServer(int port, Runnable onStarted, Consumer<String> onError) {
        if (running) {
            if (onError != null) {
                onError.accept("Server is already running");
            }
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            if (onError != null) {
                onError.accept("Minecraft client or player not available. Please be in a world first.");
            }
            return false;
        }

        // Check if we're in a singleplayer world
        if (client.getSingleplayerServer() == null) {
            if (onError != null) {
                onError.accept("Not in a singleplayer world. Please open a singleplayer world first.");
            }
            return false;
        }

        try {
            // Get the integrated server
            server = client.getSingleplayerServer();
            if (server == null) {
                if (onError != null) {
                    onError.accept("No integrated server available");
                }
                return false;
            }

            // Check if server is already published (LAN server already open)
            if (server.isPublished() && server != closedServer) {
                // An already-open LAN server is adopted as is. Its port replaces the requested
                // one, and onStarted fires without publishing again.
                Seamless.LOG.info("LAN server is already open on port {}", server.getPort());
                serverPort = server.getPort();
                running = true;
                if (onStarted != null) {
                    onStarted.run();
                }
                return true;
            }

            // Determine the port to use - find free port if port is 0
            int actualPortToUse = port;
            // Port 0 means "pick any free port". If findFreePort returns -1, 25565 is tried
            // instead.
            if (port == 0) {
                Seamless.LOG.info("Port 0 requested - finding free port...");
                actualPortToUse = findFreePort();
                if (actualPortToUse <= 0) {
                    Seamless.LOG.error("Could not find a free port! Trying default port 25565");
                    actualPortToUse = 25565;
                } else {
                    Seamless.LOG.info("Found free port: {}", actualPortToUse);
                }
            }

            Seamless.LOG.info("Opening LAN server on port {} (Minecraft's Open to LAN function)", actualPortToUse);
            
            // Try to open server to LAN using Minecraft's internal methods
            boolean published = false;
            try {
                // Get the server's game type using reflection
                GameType gameType = GameType.SURVIVAL; // Default fallback
                try {
                    // Try to get the actual game type from the server
                    Method getDefaultGameTypeMethod = server.getClass().getMethod("getDefaultGameType");
                    Object result = getDefaultGameTypeMethod.invoke(server);
                    if (result instanceof GameType) {
                        gameType = (GameType) result;
                        Seamless.LOG.debug("Got game type from server: {}", gameType);
                    }
                } catch (Exception e) {
                    Seamless.LOG.debug("Could not get game type from server, using SURVIVAL", e);
                }

                // Debug: List available methods on server class
                Seamless.LOG.debug("Available methods on server class {}:", server.getClass().getName());
                // Diagnostic only. This loop logs candidate method names and has no effect on
                // which method is called.
                for (Method m : server.getClass().getMethods()) {
                    String methodName = m.getName().toLowerCase();
                    if (methodName.contains("open") || methodName.contains("lan") || methodName.contains("publish")) {
                        Seamless.LOG.debug("  Found method: {} with params: {}", m.getName(), Arrays.toString(m.getParameterTypes()));
                    }
                }

                // Try multiple method signatures to be compatible with different versions
                boolean methodFound = false;
                
                // Try publishServer(GameType, boolean, int) - Mojang mappings
                try {
                    // This direct call sets methodFound even when it returns false. So the
                    // reflection fallbacks below run only if this call throws, and a false result
                    // is left to the isPublished re-check and the polling loop.
                    published = server.publishServer(gameType, false, actualPortToUse);
                    methodFound = true;
                    if (published) {
                        Seamless.LOG.info("Successfully opened server to LAN using publishServer(GameType, boolean, int)");
                    } else {
                        Seamless.LOG.warn("publishServer(GameType, boolean, int) returned false, checking server status...");
                    }
                } catch (Exception e) {
                    Seamless.LOG.debug("publishServer(GameType, boolean, int) call failed, trying reflection fallbacks", e);
                }
                
                // Fallback: Use reflection to find and call the method with correct signature
                if (!methodFound) {
                    // Try openToLan with GameMode
                    try {
                        Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameMode");
                        Method openToLanMethod = server.getClass().getMethod("openToLan", gameModeClass, boolean.class, int.class);
                        
                        Seamless.LOG.info("Found openToLan(GameMode, boolean, int) method - calling it");
                        
                        // Try to convert GameType to GameMode via byId or getById
                        Object gameModeParam = null;
                        try {
                            // Try to get GameMode using byId
                            Method byIdMethod = gameModeClass.getMethod("byId", int.class);
                            // The GameType id is passed to byId, and then to getById if byId
                            // fails. If neither conversion works, gameModeParam stays null. This
                            // variant is then skipped with methodFound still false.
                            gameModeParam = byIdMethod.invoke(null, gameType.getId()); // GameType's ID matches GameMode
                        } catch (Exception e) {
                            try {
                                // Try alternative: getById
                                Method getByIdMethod = gameModeClass.getMethod("getById", int.class);
                                gameModeParam = getByIdMethod.invoke(null, gameType.getId());
                            } catch (Exception e2) {
                                // If conversion fails, this variant is skipped
                                Seamless.LOG.debug("Could not convert GameType to GameMode, trying direct GameType", e2);
                            }
                        }
                        
                        if (gameModeParam != null) {
                            // Call with gameMode
                            openToLanMethod.setAccessible(true);
                            Object result = openToLanMethod.invoke(server, gameModeParam, false, actualPortToUse);
                            // A void method yields null from invoke, so any non-Boolean result
                            // falls back to reading isPublished directly.
                            if (result instanceof Boolean) {
                                published = (Boolean) result;
                            } else {
                                published = server.isPublished();
                            }
                            methodFound = true;
                            if (published) {
                                Seamless.LOG.info("Successfully opened server to LAN using openToLan(GameMode)");
                            } else {
                                Seamless.LOG.warn("openToLan returned false, checking server status...");
                            }
                        }
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        Seamless.LOG.debug("openToLan(GameMode, ...) not found, trying other variants", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke openToLan with GameMode", e);
                    }
                }
                
                // Fallback: Try openToLan with GameType (alternative signature)
                if (!methodFound) {
                    try {
                        Method openToLanMethod = server.getClass().getMethod("openToLan", GameType.class, boolean.class, int.class);
                        
                        Seamless.LOG.info("Found openToLan(GameType, boolean, int) method - calling it");
                        openToLanMethod.setAccessible(true);
                        Object result = openToLanMethod.invoke(server, gameType, false, actualPortToUse);
                        if (result instanceof Boolean) {
                            published = (Boolean) result;
                        } else {
                            published = server.isPublished();
                        }
                        methodFound = true;
                        if (published) {
                            Seamless.LOG.info("Successfully opened server to LAN using openToLan(GameType)");
                        }
                    } catch (NoSuchMethodException e) {
                        Seamless.LOG.debug("openToLan(GameType, ...) not found, trying openToLAN", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke openToLan with GameType", e);
                    }
                }
                
                // Fallback: Try openToLAN (capital LAN)
                if (!methodFound) {
                    try {
                        Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameMode");
                        Method openToLANMethod = server.getClass().getMethod("openToLAN", gameModeClass, boolean.class, int.class);
                        
                        Seamless.LOG.info("Found openToLAN(GameMode, boolean, int) method - calling it");
                        
                        // Convert GameType to GameMode
                        Object gameModeParam = null;
                        try {
                            Method byIdMethod = gameModeClass.getMethod("byId", int.class);
                            gameModeParam = byIdMethod.invoke(null, gameType.getId());
                        } catch (Exception e) {
                            try {
                                Method getByIdMethod = gameModeClass.getMethod("getById", int.class);
                                gameModeParam = getByIdMethod.invoke(null, gameType.getId());
                            } catch (Exception e2) {
                                // Fallback failed
                            }
                        }
                        
                        if (gameModeParam != null) {
                            openToLANMethod.setAccessible(true);
                            Object result = openToLANMethod.invoke(server, gameModeParam, false, actualPortToUse);
                            if (result instanceof Boolean) {
                                published = (Boolean) result;
                            } else {
                                published = server.isPublished();
                            }
                            methodFound = true;
                    if (published) {
                                Seamless.LOG.info("Successfully opened server to LAN using openToLAN(GameMode)");
                            }
                        }
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        Seamless.LOG.debug("openToLAN(GameMode, ...) not found", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke openToLAN", e);
                    }
                }
                
                // If direct methods don't work, try using reflection to find any method that opens to LAN
                if (!methodFound) {
                    // Last broad scan: any public method whose lower-cased name contains both
                    // "open" and "lan" and takes 2 or 3 parameters. methodFound is set only when a
                    // candidate reports published. A method that runs without publishing lets the
                    // scan move on to the next candidate.
                    for (Method m : server.getClass().getMethods()) {
                        String methodName = m.getName().toLowerCase();
                        if (methodName.contains("open") && methodName.contains("lan") && 
                            m.getParameterCount() >= 2 && m.getParameterCount() <= 3) {
                            try {
                                Seamless.LOG.info("Trying method: {} with params: {}", m.getName(), Arrays.toString(m.getParameterTypes()));
                                m.setAccessible(true);
                                
                                // Try different parameter combinations
                                Object result = null;
                                if (m.getParameterCount() == 3) {
                                    // Try (GameMode, boolean, int) or (GameType, boolean, int)
                                    try {
                                        // Try with GameType first
                                        result = m.invoke(server, gameType, false, actualPortToUse);
                                    } catch (Exception e) {
                                        // Try with GameMode
                                        try {
                                            Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameMode");
                                            Method byIdMethod = gameModeClass.getMethod("byId", int.class);
                                            Object gameMode = byIdMethod.invoke(null, gameType.getId());
                                            result = m.invoke(server, gameMode, false, actualPortToUse);
                                        } catch (Exception e2) {
                                            Seamless.LOG.debug("Could not invoke method with 3 params", e2);
                                        }
                                    }
                                } else if (m.getParameterCount() == 2) {
                                    // Try (GameMode/GameType, boolean)
                                    try {
                                        // The two-parameter form is called with GameType only and
                                        // no port. The server picks its own port, and the actual
                                        // one is read back later from getPort.
                                        result = m.invoke(server, gameType, false);
                                    } catch (Exception e) {
                                        Seamless.LOG.debug("Could not invoke method with 2 params", e);
                                    }
                                }
                                
                                if (result instanceof Boolean) {
                                    published = (Boolean) result;
                                } else {
                                    published = server.isPublished();
                                }
                                
                                if (published) {
                                    Seamless.LOG.info("Successfully opened server to LAN using method: {}", m.getName());
                                    methodFound = true;
                                    break;
                                }
                            } catch (Exception e) {
                                Seamless.LOG.debug("Failed to invoke method {}", m.getName(), e);
                            }
                        }
                    }
                }
                
                // Last resort: Try publishServer as fallback
                if (!methodFound) {
                    try {
                        // Called without a port, so the requested or free port is not applied on
                        // this path. methodFound is set even if the call returns false.
                        Method publishMethod = server.getClass().getMethod("publishServer", GameType.class, boolean.class);
                        Seamless.LOG.info("Found publishServer(GameType, boolean) method - calling it");
                        publishMethod.setAccessible(true);
                        Object result = publishMethod.invoke(server, gameType, false);
                        if (result instanceof Boolean) {
                            published = (Boolean) result;
                        } else {
                            published = server.isPublished();
                        }
                        Seamless.LOG.info("Used publishServer method as fallback");
                        methodFound = true;
                    } catch (NoSuchMethodException e) {
                        Seamless.LOG.debug("publishServer not found", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke publishServer", e);
                        published = server.isPublished();
                    }
                }
                
                // Update published state if it wasn't set by a method
                if (!published) {
                published = server.isPublished();
                }
            } catch (Exception e) {
                // Any failure in the attempts above still ends in a status check, because
                // publishing may have taken effect before the exception.
                Seamless.LOG.warn("Error trying to open server to LAN: {}", e.getMessage());
                Seamless.LOG.debug("Exception details", e);
                // Continue to check status - maybe it actually worked despite the exception
                published = server.isPublished();
            }
            
            // Give the server some time to become published
            // Retry up to 10 times with 200ms delay between each check
            int maxRetries = 10;
            int retryCount = 0;
            // Polls up to 10 times at 200 ms intervals, so the calling thread blocks for about 2
            // seconds at most. On interrupt the flag is restored and polling stops, leaving
            // published as it was.
            while (!published && retryCount < maxRetries) {
                try {
                    Thread.sleep(200); // Sleep for 200ms between checks
                    published = server.isPublished();
                    if (published) {
                        Seamless.LOG.info("Server was published after {} retries", retryCount + 1);
                        break;
                    }
                    retryCount++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // Check if server was successfully published
            // If published, Minecraft's "Open to LAN" function was successful
            if (!published) {
                    // Server was not published automatically
                    // We NEVER render any UI - user must use Minecraft's native UI
                    Seamless.LOG.error("Failed to open server to LAN after {} retries. Minecraft's 'Open to LAN' function did not succeed.", maxRetries);
                    
                    if (onError != null) {
                        // Simple error message - no UI to open
                        String message = "Server konnte nicht automatisch geöffnet werden. " +
                                "Bitte öffne 'Open to LAN' im Pause-Menü (ESC) manuell und versuche es erneut.";
                        onError.accept(message);
                    }
                    return false;
                }
                
                // Server was successfully published - update state
                Seamless.LOG.info("Minecraft's 'Open to LAN' function succeeded. Server is now published on port {}.", server.getPort());
                
                // If server was published, update the port
                if (server.isPublished()) {
                    // The server's own port is preferred over the requested one. When the server
                    // reports no positive port, the port argument is stored as given.
                    int actualPort = server.getPort();
                    if (actualPort > 0) {
                        serverPort = actualPort;
                        Seamless.LOG.info("LAN server opened on port {} (requested: {})", actualPort, port);
                } else {
                    // Fallback to the port we requested
                    serverPort = port;
                    }
                    running = true;
                    closedServer = null;
                    
                    if (onStarted != null) {
                        onStarted.run();
                    }
                    return true;
                }
                
                // If we get here, server wasn't published - the user has to open to LAN manually
                Seamless.LOG.warn("Server could not be published automatically. Please open to LAN manually.");
                
                // Return false and let the user use the "Open to LAN" button in Minecraft's ESC menu
                if (onError != null) {
                    onError.accept("Server konnte nicht automatisch geöffnet werden. Bitte öffne 'Open to LAN' im Pause-Menü (ESC) und versuche es erneut.");
                }
                return false;
        } catch (Exception e) {
            Seamless.LOG.error("Failed to open LAN server", e);
            if (onError != null) {
                onError.accept("Failed to open LAN server: " + e.getMessage());
            }
            running = false;
            return false;
        }
    }

    @Override
    public void stopServer() {
        // No-op unless startServer succeeded or isServerRunning detected a published server.
        if (!running) {
            return;
        }

        try {
            if (server != null && server.isPublished()) {
                Seamless.LOG.info("Stopping LAN server - attempting to close network connection");
                
                // Try to find a method to stop the LAN server
                // In Minecraft, the ServerConnection has a stopListening() method
                // But in Mojang mappings, MinecraftServer might not directly expose this
                // We try multiple approaches
                
                boolean stopped = false;
                
                // Approach 1: Try to find ServerConnection and call stopListening()
                try {
                    // The field is looked up by name, first "connection" and then
                    // "serverConnection", on MinecraftServer, where it is declared; the runtime
                    // class is a subclass.
                    Field connectionField = null;
                    try {
                        connectionField = MinecraftServer.class.getDeclaredField("connection");
                        Seamless.LOG.debug("Found 'connection' field");
                    } catch (NoSuchFieldException e) {
                        try {
                            connectionField = MinecraftServer.class.getDeclaredField("serverConnection");
                            Seamless.LOG.debug("Found 'serverConnection' field");
                        } catch (NoSuchFieldException e2) {
                            Seamless.LOG.debug("Could not find connection field");
                        }
                    }
                    
                    if (connectionField != null) {
                        connectionField.setAccessible(true);
                        Object connection = connectionField.get(server);
                        if (connection != null) {
                            Seamless.LOG.debug("Got connection object: {}", connection.getClass().getName());
                            // The names are tried in order, and the first public no-argument
                            // method found is invoked. An exception thrown by invoke is not
                            // NoSuchMethodException, so it leaves the loop and is caught below
                            // with stopped still false.
                            String[] methodNames = {"stopListening", "stop", "close", "stopAcceptingConnections"};
                            for (String methodName : methodNames) {
                                try {
                                    Method stopMethod = connection.getClass().getMethod(methodName);
                                    stopMethod.setAccessible(true);
                                    stopMethod.invoke(connection);
                                    Seamless.LOG.info("Successfully called {}() on ServerConnection", methodName);
                                    stopped = true;
                                    closedServer = server;
                                    break;
                                } catch (NoSuchMethodException e) {
                                    Seamless.LOG.debug("Method {} not found", methodName);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Seamless.LOG.debug("Failed to stop via ServerConnection: {}", e.getMessage());
                }
                
                // Approach 2: Try calling MinecraftServer.halt() which should stop everything
                if (!stopped) {
                    try {
                        Method haltMethod = server.getClass().getMethod("halt", boolean.class);
                        haltMethod.setAccessible(true);
                        haltMethod.invoke(server, false);
                        Seamless.LOG.info("Successfully called halt() on server");
                        stopped = true;
                    } catch (NoSuchMethodException e) {
                        Seamless.LOG.debug("Method halt(boolean) not found");
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to call halt(): {}", e.getMessage());
                    }
                }
                
                if (!stopped) {
                    Seamless.LOG.warn("Could not find a method to stop the LAN server. Server will remain published until world is closed.");
                }
            }
            // Internal state is cleared whether or not the listener was actually stopped. If the
            // world stays published, the next isServerRunning call sets running back to true.
            running = false;
            serverPort = -1;
            cachedServerAddress = null; // Clear cached address
            Seamless.LOG.info("Server hosting stopped (internal state cleared)");
        } catch (Exception e) {
            Seamless.LOG.error("Error stopping server", e);
            running = false;
            serverPort = -1;
            cachedServerAddress = null; // Clear cached address
        }
    }

    @Override
    public boolean isServerRunning() {
        // Also check Minecraft client for server status (in case server was started externally)
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getSingleplayerServer() != null) {
            // Update server reference if we found one
            server = client.getSingleplayerServer();
        }
        
        if (server == null) {
            running = false;
            return false;
        }
        
        // Check if server is actually running AND published
        // A server can be running but not published (not open to LAN)
        boolean isActuallyRunning = server.isRunning() && server.isPublished() && server != closedServer;
        
        // Update our internal state if server status changed or if we just opened it
        if (isActuallyRunning && !running) {
            Seamless.LOG.info("Detected already running server, updating state");
            running = true;
            // Update port if we don't have it yet
            if (serverPort <= 0) {
                serverPort = server.getPort();
            }
        } else if (!isActuallyRunning && running) {
            Seamless.LOG.debug("Server stopped running, updating state");
            running = false;
        }
        
        return isActuallyRunning;
    }

    @Override
    public int getServerPort() {
        // The live port is preferred while published. Otherwise the stored port is returned, which
        // is -1 after stopServer or before any start.
        if (server != null && server.isPublished()) {
            return server.getPort();
        }
        return serverPort;
    }

    @Override
    public String getServerAddress() {
        // Also check Minecraft client for server status
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getSingleplayerServer() != null) {
            server = client.getSingleplayerServer();
        }
        
        if (server == null) {
            cachedServerAddress = null;
            return null;
        }
        
        // Check if server is running AND published (only then it's accessible via network)
        if (!server.isRunning() || !server.isPublished()) {
            cachedServerAddress = null;
            return null;
        }

        // Use cache if it's still valid (to avoid spamming logs)
        long currentTime = System.currentTimeMillis();
        // Only a non-null cached value is reused, so a null result is recomputed on every call.
        if (cachedServerAddress != null && (currentTime - lastAddressCheck) < ADDRESS_CACHE_DURATION) {
            return cachedServerAddress;
        }
        
        // The timestamp is taken before the lookups, so the window is measured from the start of
        // the computation.
        lastAddressCheck = currentTime;
        String address = null;

        try {
            // Try to get the actual server port
            String ip = server.getLocalIp();
            int port = server.getPort();
            
            if (ip != null && !ip.isEmpty() && port > 0) {
                // Prefer IPv4 addresses for better compatibility
                if (ip.contains(":") && !ip.startsWith("127.")) {
                    // IPv6 address - try to get IPv4 instead
                    try {
                        java.net.InetAddress[] addresses = java.net.InetAddress.getAllByName(java.net.InetAddress.getLocalHost().getHostName());
                        for (java.net.InetAddress addr : addresses) {
                            if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                                ip = addr.getHostAddress();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Fallback: use localhost if IPv6 conversion fails
                        if (ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1")) {
                            ip = "127.0.0.1";
                        }
                    }
                }
                address = ip + ":" + port;
                // Logged only when the address changes, so polling callers do not repeat the log
                // line.
                if (!address.equals(cachedServerAddress)) {
                    Seamless.LOG.info("Server address: {}", address);
                }
                cachedServerAddress = address;
                return address;
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Could not get server address from server", e);
        }

        // Fallback: Try to get local IP address (prefer IPv4)
        try {
            int port = server.getPort();
            if (port > 0) {
                // Try to find IPv4 address first
                java.net.InetAddress[] addresses = java.net.InetAddress.getAllByName(java.net.InetAddress.getLocalHost().getHostName());
                String ipv4 = null;
                for (java.net.InetAddress addr : addresses) {
                    if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                        ipv4 = addr.getHostAddress();
                        break;
                    }
                }
                
                if (ipv4 != null) {
                    address = ipv4 + ":" + port;
                } else {
                    // Fallback to localhost IPv4
                    address = "127.0.0.1:" + port;
                }
                
                if (!address.equals(cachedServerAddress)) {
                    Seamless.LOG.info("Server address (fallback): {}", address);
                }
                cachedServerAddress = address;
                return address;
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Could not get local IP address", e);
        }
        
        // Last resort: return localhost with port
        int port = server.getPort();
        if (port > 0) {
            address = "127.0.0.1:" + port;
            cachedServerAddress = address;
            return address;
        }
        
        cachedServerAddress = null;
        return null;
    }

    /**
     * Finds a free port by binding to port 0 and letting the OS assign one.
     * @return The free port number, or -1 if no free port could be found
     */
    private int findFreePort() {
        try {
            // Bind to port 0 - the OS will assign a free port
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            Seamless.LOG.info("Found free port: {}", port);
            return port;
        } catch (Exception e) {
            Seamless.LOG.error("Failed to find free port: {}", e.getMessage(), e);
            return -1;
        }
    }

}
