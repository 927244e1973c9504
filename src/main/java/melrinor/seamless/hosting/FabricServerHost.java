/*
 * Opens the integrated server of the running game to LAN and reports its address, port and world
 * details through the IServerHost methods. startServer takes the client's integrated server and
 * adopts it if it already reports published; otherwise it picks a port, tries a chain of
 * publishing calls (the direct method_3763 first, reflective lookups after) and then polls
 * method_3860 until the server reports published. stopServer tries to close the network listener
 * reflectively and, when that works, records the server in closedServer so that isServerRunning
 * and a later startServer treat it as unpublished even though method_3860 still returns true.
 * Every query method except getServerPort first re-reads the client's current server into the
 * shared server field, and getServerAddress keeps its result for one second. The fields running
 * and serverPort are updated by start and stop, and also by isServerRunning whenever the live
 * state differs.
 */
package melrinor.seamless.hosting;

import melrinor.seamless.Seamless;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * Fabric implementation of the server host that opens the integrated server to LAN.
 *
 * <p>This implementation uses Minecraft's API, with reflection fallbacks, to interact with the integrated server.</p>
 */
public class FabricServerHost implements IServerHost {
    /**
     * Set by startServer and replaced whenever isServerRunning, getServerAddress or
     * ensureServerRef find a server on the client; while the client has none, the previous
     * reference is kept.
     */
    private MinecraftServer server;
    /**
     * -1 means no port is known, and stopServer resets it to that value. getServerPort returns
     * this value only when the held server does not report published.
     */
    private int serverPort = -1;
    /**
     * Tracks whether this host treats the server as started; isServerRunning can flip it in either
     * direction to match the live server, without startServer or stopServer being called.
     */
    private boolean running = false;
    /**
     * The server whose LAN listener stopServer closed. It still reports itself published, so it
     * counts as not running until startServer publishes it again.
     */
    private MinecraftServer closedServer;
    
    // Cache for server address to reduce log spam
    private String cachedServerAddress = null;
    /**
     * Time in milliseconds when the address was last computed. A cache hit does not update it, so
     * the cached address expires one ADDRESS_CACHE_DURATION after it was computed.
     */
    private long lastAddressCheck = 0;
    private static final long ADDRESS_CACHE_DURATION = 1000; // Cache for 1 second

    /**
     * The player must already be in a world that has an integrated server. Returns true only once
     * the server reports published, and then runs onStarted on the calling thread before
     * returning. Every false return first passes a readable message to onError; either callback
     * may be null. The call can block for up to about two seconds in the retry loop below.
     */
    @Override
    public boolean startServer(int port, Runnable onStarted, Consumer<String> onError) {
        // running can also become true through isServerRunning, so a world opened to LAN by hand
        // is refused here once its status has been polled.
        if (running) {
            if (onError != null) {
                onError.accept("Server is already running");
            }
            return false;
        }

        // Get the current world instance
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Fails before any server access when the client or its field_1724 is missing, which the
        // message ties to the player not being in a world.
        if (client == null || client.field_1724 == null) {
            if (onError != null) {
                onError.accept("Minecraft client or player not available. Please be in a world first.");
            }
            return false;
        }

        // Check if we're in a world
        if (client.method_1576() == null) {
            if (onError != null) {
                onError.accept("Not in a singleplayer world. Please open a singleplayer world first.");
            }
            return false;
        }

        try {
            // Get the integrated server instance
            server = client.method_1576();

            // method_1576 is read a second time, so this check covers the value changing between
            // the guard above and this assignment.
            if (server == null) {
                if (onError != null) {
                    onError.accept("No integrated server available");
                }
                return false;
            }

            // If server already has published LAN state, don't re-open
            if (server.method_3860() && server != closedServer) {
                // A server that already reports published is adopted with its current port instead
                // of being published again. The server recorded by stopServer is excluded so that
                // it falls through and is published anew.
                Seamless.LOG.debug("LAN server is already open on port {}", server.method_3756());
                serverPort = server.method_3756();
                running = true;
                if (onStarted != null) {
                    onStarted.run();
                }
                return true;
            }

            // Open the world for LAN (multiplayer)
            // Port 0 means we find a free port ourselves
            int actualPortToUse = port;
            // A requested port of 0 means this class picks the port itself. Example: the operating
            // system hands out 52143, so publishing uses 52143. If findFreePort fails with -1, the
            // code falls back to 25565.
            if (port == 0) {
                Seamless.LOG.debug("Port 0 requested - finding free port...");
                actualPortToUse = findFreePort();
                if (actualPortToUse <= 0) {
                    Seamless.LOG.error("Could not find a free port! Trying default port 25565");
                    actualPortToUse = 25565;
                } else {
                    Seamless.LOG.debug("Found free port: {}", actualPortToUse);
                }
            }

            Seamless.LOG.debug("Opening LAN server on port {} (Minecraft's Open to LAN function)", actualPortToUse);
            
            // Publish the server with method_3763(gameType, commandsAllowed, port) and verify it succeeds
            boolean published = false;
            try {
                net.minecraft.class_1934 gameType = net.minecraft.class_1934.field_9215; // SURVIVAL
                try {
                    // Try to get the gamemode from server if available
                    java.lang.reflect.Method getDefaultGameTypeMethod = server.getClass().getMethod("method_3790");
                    // Overrides the default game type only when the server exposes
                    // getDefaultGameType (method_3790) returning a class_1934. Any failure keeps the default.
                    Object result = getDefaultGameTypeMethod.invoke(server);
                    if (result instanceof net.minecraft.class_1934) {
                        gameType = (net.minecraft.class_1934) result;
                        Seamless.LOG.debug("Got game type from server: {}", gameType);
                    }
                } catch (Exception e) {
                    Seamless.LOG.debug("Could not get game type from server, using SURVIVAL", e);
                }

                // First, let's discover what methods are actually available
                Seamless.LOG.debug("Available methods on server class {}:", server.getClass().getName());
                // Only writes debug lines listing methods whose lowercased names contain open, lan
                // or publish. It changes no state and gives a view of what the calls below could
                // match.
                for (java.lang.reflect.Method m : server.getClass().getMethods()) {
                    String methodName = m.getName().toLowerCase();
                    if (methodName.contains("open") || methodName.contains("lan") || methodName.contains("publish")) {
                        Seamless.LOG.debug("  Found method: {} with params: {}", m.getName(), 
                            java.util.Arrays.toString(m.getParameterTypes()));
                    }
                }

                // Try the known method signatures
                boolean methodFound = false;
                
                // Method 1: publishServer(GameType, boolean, int)
                try {
                    // methodFound becomes true even when this call returns false, which skips
                    // every reflective fallback and leaves the decision to the final method_3860
                    // read and the retry loop. Only an exception thrown here leads on to Methods 2
                    // to 6.
                    published = server.method_3763(gameType, false, actualPortToUse);
                    methodFound = true;
                    if (published) {
                        Seamless.LOG.debug("Successfully opened server to LAN using publishServer(GameType, boolean, int)");
                    } else {
                        Seamless.LOG.warn("publishServer(GameType, boolean, int) returned false, checking server status...");
                    }
                } catch (Exception e) {
                    Seamless.LOG.debug("publishServer(GameType, boolean, int) call failed, trying reflection fallbacks", e);
                }

                // Method 2: openToLan(GameMode, boolean, int) - if we find it via reflection
                if (!methodFound) {
                    // From here on, each method runs only while methodFound is still false. Each
                    // sets the flag once its invocation completes, whatever it returned, so the
                    // first variant that can be invoked at all ends the chain. The exception is
                    // the name scan in Method 5, which sets the flag only when a method reports
                    // published.
                    try {
                        Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameMode");
                        java.lang.reflect.Method openToLanMethod = server.getClass().getMethod("openToLan", 
                            gameModeClass, boolean.class, int.class);
                        Seamless.LOG.debug("Found openToLan(GameMode, boolean, int) method - calling it");
                        
                        // Convert GameType to GameMode by id
                        Object gameModeParam = null;
                        try {
                            // Try to get GameMode by ID
                            java.lang.reflect.Method byIdMethod = gameModeClass.getMethod("byId", int.class);
                            // The game type is converted through its method_8379 int into a
                            // GameMode with byId, falling back to getById. The same id is passed
                            // to both lookups.
                            gameModeParam = byIdMethod.invoke(null, gameType.method_8379());
                        } catch (Exception e) {
                            // If byId doesn't work, try getById
                            try {
                                java.lang.reflect.Method getByIdMethod = gameModeClass.getMethod("getById", int.class);
                                gameModeParam = getByIdMethod.invoke(null, gameType.method_8379());
                            } catch (Exception e2) {
                                Seamless.LOG.debug("Could not convert GameType to GameMode, trying direct GameType", e2);
                            }
                        }
                        
                        // If neither conversion produced a value, this variant is skipped without
                        // setting methodFound, so Method 3 runs next.
                        if (gameModeParam != null) {
                            openToLanMethod.setAccessible(true);
                            Object result = openToLanMethod.invoke(server, gameModeParam, false, actualPortToUse);
                            // A non-Boolean result, such as null from a void method, is not
                            // trusted; the server's own method_3860 state is read instead.
                            if (result instanceof Boolean) {
                                published = (Boolean) result;
                            } else {
                                published = server.method_3860();
                            }
                            methodFound = true;
                            if (published) {
                                Seamless.LOG.debug("Successfully opened server to LAN using openToLan(GameMode)");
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
                
                // Method 3: openToLan(GameType, boolean, int) - fallback
                if (!methodFound) {
                    try {
                        // Passes the class_1934 value directly, which needs a method declared with
                        // that exact parameter type.
                        java.lang.reflect.Method openToLanMethod = server.getClass().getMethod("openToLan", 
                            net.minecraft.class_1934.class, boolean.class, int.class);
                        Seamless.LOG.debug("Found openToLan(GameType, boolean, int) method - calling it");
                        openToLanMethod.setAccessible(true);
                        Object result = openToLanMethod.invoke(server, gameType, false, actualPortToUse);
                        if (result instanceof Boolean) {
                            published = (Boolean) result;
                        } else {
                            published = server.method_3860();
                        }
                        methodFound = true;
                        if (published) {
                            Seamless.LOG.debug("Successfully opened server to LAN using openToLan(GameType)");
                        }
                    } catch (NoSuchMethodException e) {
                        Seamless.LOG.debug("openToLan(GameType, ...) not found, trying openToLAN", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke openToLan with GameType", e);
                    }
                }

                // Method 4: openToLAN(GameMode, boolean, int) 
                if (!methodFound) {
                    try {
                        Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameMode");
                        java.lang.reflect.Method openToLANMethod = server.getClass().getMethod("openToLAN", 
                            gameModeClass, boolean.class, int.class);
                        Seamless.LOG.debug("Found openToLAN(GameMode, boolean, int) method - calling it");
                        
                        // Same conversion as in Method 2, but a failed conversion here is ignored
                        // silently.
                        Object gameModeParam = null;
                        try {
                            java.lang.reflect.Method byIdMethod = gameModeClass.getMethod("byId", int.class);
                            gameModeParam = byIdMethod.invoke(null, gameType.method_8379());
                        } catch (Exception e) {
                            try {
                                java.lang.reflect.Method getByIdMethod = gameModeClass.getMethod("getById", int.class);
                                gameModeParam = getByIdMethod.invoke(null, gameType.method_8379());
                            } catch (Exception e2) {
                                // Skip
                            }
                        }
                        
                        // A null conversion again leaves methodFound false, which hands control to
                        // the name scan.
                        if (gameModeParam != null) {
                            openToLANMethod.setAccessible(true);
                            Object result = openToLANMethod.invoke(server, gameModeParam, false, actualPortToUse);
                            if (result instanceof Boolean) {
                                published = (Boolean) result;
                            } else {
                                published = server.method_3860();
                            }
                            methodFound = true;
                            if (published) {
                                Seamless.LOG.debug("Successfully opened server to LAN using openToLAN(GameMode)");
                            }
                        }
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        Seamless.LOG.debug("openToLAN(GameMode, ...) not found", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke openToLAN", e);
                    }
                }

                // Method 5: Try all methods that match "open" + "lan" pattern
                if (!methodFound) {
                    for (java.lang.reflect.Method m : server.getClass().getMethods()) {
                        String methodName = m.getName().toLowerCase();
                        // Matches method names that contain both open and lan, ignoring case, and
                        // take two or three parameters. For example, a name like openToLan with
                        // three parameters qualifies, but any name built on publish does not.
                        if (methodName.contains("open") && methodName.contains("lan") && 
                            m.getParameterCount() >= 2 && m.getParameterCount() <= 3) {
                            try {
                                Seamless.LOG.debug("Trying method: {} with params: {}", m.getName(), 
                                    java.util.Arrays.toString(m.getParameterTypes()));
                                m.setAccessible(true);
                                Object result = null;
                                
                                if (m.getParameterCount() == 3) {
                                    // Try with (GameType/GameMode, boolean, int)
                                    try {
                                        // The class_1934 value is tried first. If the parameter
                                        // type does not match, invoke throws and the GameMode from
                                        // byId is tried instead; getById is not tried on this
                                        // path.
                                        result = m.invoke(server, gameType, false, actualPortToUse);
                                    } catch (Exception e) {
                                        // Try with GameMode if GameType fails
                                        try {
                                            Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameMode");
                                            java.lang.reflect.Method byIdMethod = gameModeClass.getMethod("byId", int.class);
                                            Object gameMode = byIdMethod.invoke(null, gameType.method_8379());
                                            result = m.invoke(server, gameMode, false, actualPortToUse);
                                        } catch (Exception e2) {
                                            Seamless.LOG.debug("Could not invoke method with 3 params", e2);
                                        }
                                    }
                                } else if (m.getParameterCount() == 2) {
                                    // Try with (GameType, boolean)
                                    try {
                                        result = m.invoke(server, gameType, false);
                                    } catch (Exception e) {
                                        Seamless.LOG.debug("Could not invoke method with 2 params", e);
                                    }
                                }
                                
                                // If both invocation attempts failed, result stays null and
                                // method_3860 is read. A server that an earlier attempt did
                                // publish still ends the scan as a success.
                                if (result instanceof Boolean) {
                                    published = (Boolean) result;
                                } else {
                                    published = server.method_3860();
                                }
                                
                                if (published) {
                                    Seamless.LOG.debug("Successfully opened server to LAN using method: {}", m.getName());
                                    methodFound = true;
                                    break;
                                }
                            } catch (Exception e) {
                                Seamless.LOG.debug("Failed to invoke method {}", m.getName(), e);
                            }
                        }
                    }
                }

                // Method 6: Fallback to publishServer(GameType, boolean) if nothing else worked
                if (!methodFound) {
                    try {
                        // Asks for a two-argument method taking class_1934 and boolean, with no
                        // port. A server published this way chooses its own port, which is read
                        // back later through method_3756.
                        java.lang.reflect.Method publishMethod = server.getClass().getMethod("publishServer", 
                            net.minecraft.class_1934.class, boolean.class);
                        Seamless.LOG.debug("Found publishServer(GameType, boolean) method - calling it");
                        publishMethod.setAccessible(true);
                        Object result = publishMethod.invoke(server, gameType, false);
                        
                        if (result instanceof Boolean) {
                            published = (Boolean) result;
                        } else {
                            published = server.method_3860();
                        }
                        Seamless.LOG.debug("Used publishServer method as fallback");
                        methodFound = true;
                    } catch (NoSuchMethodException e) {
                        Seamless.LOG.debug("publishServer not found", e);
                    } catch (Exception e) {
                        Seamless.LOG.debug("Failed to invoke publishServer", e);
                        // Unlike a missing method, a failed invocation still reads the live state,
                        // because the call may have partly taken effect.
                        published = server.method_3860();
                    }
                }
                
                // Always check the actual server state as final verification
                if (!published) {
                    // Earlier steps may have recorded a false return even though the server did
                    // get published, so the live state has the last word.
                    published = server.method_3860();
                }
            } catch (Exception e) {
                // Reflection failed or method call failed, check if it worked anyway
                Seamless.LOG.warn("Error trying to open server to LAN: {}", e.getMessage());
                // Any exception from the whole attempt block ends in a read of the live state
                // rather than an immediate failure.
                Seamless.LOG.debug("Exception details", e);
                // Check if it worked anyway
                published = server.method_3860();
            }
            
            // Give the server a moment to actually open the port if it just started
            int maxRetries = 10;
            int retryCount = 0;
            // Polls up to 10 times, 200 ms apart. Example: if the server reports published on the
            // third poll, retryCount is 2 at that point and the log reports 3 retries.
            while (!published && retryCount < maxRetries) {
                try {
                    Thread.sleep(200); // Wait 200ms between retries
                    published = server.method_3860();
                    if (!published) {
                        retryCount++;
                    } else {
                        Seamless.LOG.debug("Server was published after {} retries", retryCount + 1);
                        break;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting; published stays false unless
                    // an earlier poll already saw it flip.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            if (!published) {
                Seamless.LOG.error("Failed to open server to LAN after {} retries. Minecraft's 'Open to LAN' function did not succeed.", maxRetries);
                if (onError != null) {
                    onError.accept("Server could not be opened automatically. Please open 'Open to LAN' in the pause menu (ESC) manually and try again.");
                }
                return false;
            } else {
                Seamless.LOG.debug("Minecraft's 'Open to LAN' function succeeded. Server is now published on port {}.", server.method_3756());
            }
            
            // Verify the server is actually published
            if (server.method_3860()) {
                // Get the actual port being used (when port is 0, this might differ)
                int actualPort = server.method_3756();
                // A non-positive method_3756 result falls back to the port the caller requested,
                // not the one chosen by findFreePort; with a request of 0, serverPort ends up as
                // 0.
                if (actualPort > 0) {
                    serverPort = actualPort;
                    Seamless.LOG.debug("LAN server opened on port {} (requested: {})", actualPort, port);
                } else {
                    // Fallback: use the port we requested
                    serverPort = port;
                }
                running = true;
                // Clearing the record lets isServerRunning and later calls treat this server as
                // live again after it was republished.
                closedServer = null;

                if (onStarted != null) {
                    onStarted.run();
                }

                return true;
            } else {
                // Publishing was attempted but the server isn't published
                Seamless.LOG.warn("Server could not be published automatically. Please open to LAN manually.");

                if (onError != null) {
                    onError.accept("Server could not be opened automatically. Please open 'Open to LAN' in the pause menu (ESC) and try again.");
                }

                return false;
            }

        } catch (Exception e) {
            // Reached when a step outside the inner attempt block throws, for example reading
            // method_1576 or method_3756. running is forced to false and the error text goes to
            // onError.
            Seamless.LOG.error("Failed to open LAN server", e);

            if (onError != null) {
                onError.accept("Failed to open LAN server: " + e.getMessage());
            }

            running = false;
            return false;
        }
    }

    /**
     * Does nothing unless running is true, which isServerRunning may have set by adopting a server
     * that was already published.
     */
    @Override
    public void stopServer() {
        if (!running) {
            return;
        }

        try {
            // Try to stop the LAN server via Minecraft's API
            if (server != null && server.method_3860()) {
                Seamless.LOG.debug("Stopping LAN server - attempting to close network connection");
                
                // Try various methods to close the LAN server gracefully
                boolean stopped = false;
                
                // Method 1: Try via ServerConnection (high-level network API)
                try {
                    // The field is looked up on MinecraftServer itself under field_4563, then
                    // serverConnection. If neither exists, the code moves to Method 2.
                    java.lang.reflect.Field connectionField = null;
                    try {
                        // The field is declared on MinecraftServer, not on the runtime subclass, and
                        // carries its intermediary name (networkIo) at runtime.
                        connectionField = MinecraftServer.class.getDeclaredField("field_4563");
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

                            // Try various stop methods (ServerConnection might have these)
                            String[] methodNames = {"method_14356", "stopListening", "stop", "close", "stopAcceptingConnections"};
                            // Names are tried in order, and the loop stops at the first public
                            // zero-argument method that exists and returns without error. Only
                            // NoSuchMethodException moves on to the next name; any other failure
                            // jumps to the outer catch and skips the remaining names. This is the
                            // only place that records closedServer, because the server keeps
                            // reporting published after its listener closes.
                            for (String methodName : methodNames) {
                                try {
                                    java.lang.reflect.Method stopMethod = connection.getClass().getMethod(methodName);
                                    stopMethod.setAccessible(true);
                                    stopMethod.invoke(connection);
                                    Seamless.LOG.debug("Successfully called {}() on ServerConnection", methodName);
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
                
                // Method 2: Try halt(boolean) on the server
                if (!stopped) {
                    try {
                        // This path does not set closedServer. If the server still reports
                        // published afterwards, isServerRunning will adopt it as running again.
                        Method haltMethod = server.getClass().getMethod("halt", boolean.class);
                        haltMethod.setAccessible(true);
                        haltMethod.invoke(server, false);
                        Seamless.LOG.debug("Successfully called halt() on server");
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

            // Always clear our internal state, regardless of whether we managed to stop the actual server
            running = false;
            // lastAddressCheck is left as it is; clearing cachedServerAddress alone forces the
            // next getServerAddress call to recompute. closedServer is kept, so the stopped server
            // stays excluded.
            serverPort = -1;
            cachedServerAddress = null; // Clear cached address
            Seamless.LOG.debug("Server hosting stopped (internal state cleared)");

        } catch (Exception e) {
            Seamless.LOG.error("Error stopping server", e);
            // Still clear our state even if there was an error
            running = false;
            serverPort = -1;
            cachedServerAddress = null; // Clear cached address
        }
    }

    /**
     * The result comes from the live server, not from the running field; running and serverPort
     * are adjusted to match as a side effect. Example: after stopServer closed the listener,
     * method_3860 still returns true, but the server equals closedServer, so the result is false.
     */
    @Override
    public boolean isServerRunning() {
        // Always refresh server reference in case it changed
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Picks up a different integrated server if the player has switched worlds; when the
        // client has none, the previous reference stays.
        if (client != null && client.method_1576() != null) {
            server = client.method_1576();
        }
        
        if (server == null) {
            running = false;
            return false;
        }
        
        // Check if server is running and LAN is published
        boolean isActuallyRunning = server.method_3806() && server.method_3860() && server != closedServer;
        
        // If server is running but we didn't track it (e.g., singleplayer already open), update state
        if (isActuallyRunning && !running) {
            Seamless.LOG.debug("Detected already running server, updating state");
            running = true;
            // Adoption keeps a positive serverPort that is already stored and reads method_3756
            // only when none is known.
            if (serverPort <= 0) {
                serverPort = server.method_3756();
            }
        }
        // If server stopped but we thought it was running, update state
        else if (!isActuallyRunning && running) {
            Seamless.LOG.debug("Server stopped running, updating state");
            running = false;
        }
        
        return isActuallyRunning;
    }

    /**
     * Does not refresh the server reference and does not consult closedServer. While the held
     * server reports published, its live method_3756 port is returned; otherwise the stored port
     * is returned, which is -1 after stopServer.
     */
    @Override
    public int getServerPort() {
        if (server != null && server.method_3860()) {
            return server.method_3756();
        }
        return serverPort;
    }

    /**
     * Returns an ip:port string, or null when there is no server or it is not both running
     * (method_3806) and published (method_3860); closedServer is not consulted. It tries three
     * strategies in order: the server's own method_3819 address, then the local host's IPv4
     * address, then 127.0.0.1.
     */
    @Override
    public String getServerAddress() {
        // Always refresh server reference in case it changed
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null && client.method_1576() != null) {
            server = client.method_1576();
        }
        
        if (server == null) {
            cachedServerAddress = null;
            return null;
        }
        
        // Check if server is actually running and published
        if (!server.method_3806() || !server.method_3860()) {
            cachedServerAddress = null;
            return null;
        }

        // Return cached address if it's still valid
        long currentTime = System.currentTimeMillis();
        // Example: a result computed at time 0 is returned again by a call at 999 ms, and a call
        // at 1000 ms recomputes, because the difference must be strictly below 1000.
        if (cachedServerAddress != null && (currentTime - lastAddressCheck) < ADDRESS_CACHE_DURATION) {
            return cachedServerAddress;
        }

        lastAddressCheck = currentTime;
        String address = null;

        try {
            // Try the server's own IP and port
            String ip = server.method_3819();
            int port = server.method_3756();

            // The server's own address is used only when it is non-empty and the port is positive;
            // otherwise control drops to the fallback below.
            if (ip != null && !ip.isEmpty() && port > 0) {
                // If IP looks like an IPv6 address, try to get an IPv4 LAN address
                if (ip.contains(":") && !ip.startsWith("127.")) {
                    // Try to get IPv4 address
                    try {
                        // A value containing a colon is treated as IPv6 and replaced with the
                        // first non-loopback IPv4 address that resolves from the local host name;
                        // if there is none, the value is kept. If the lookup throws, only the two
                        // loopback spellings are mapped to 127.0.0.1.
                        java.net.InetAddress[] addresses = java.net.InetAddress.getAllByName(
                            java.net.InetAddress.getLocalHost().getHostName());
                        for (java.net.InetAddress addr : addresses) {
                            if (addr instanceof java.net.Inet4Address && !addr.isLoopbackAddress()) {
                                ip = addr.getHostAddress();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // If the lookup fails, map IPv6 loopback to IPv4 loopback
                        if (ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1")) {
                            ip = "127.0.0.1";
                        }
                    }
                }
                
                address = ip + ":" + port;
                // Only log when address changes to reduce log spam
                if (!address.equals(cachedServerAddress)) {
                    Seamless.LOG.debug("Server address: {}", address);
                }
                cachedServerAddress = address;
                return address;
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Could not get server address from server", e);
        }

        // Fallback: construct address from local IP and port
        try {
            // Reached when method_3819 gave nothing usable or threw. The port is read again, and
            // the address prefers the first non-loopback IPv4 address of the local host, falling
            // back to 127.0.0.1.
            int port = server.method_3756();
            if (port > 0) {
                // Try to get IPv4 address (prefer over IPv6)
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
                    Seamless.LOG.debug("Server address (fallback): {}", address);
                }
                cachedServerAddress = address;
                return address;
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Could not get local IP address", e);
        }

        // Last resort: just use port with localhost IPv4
        int port = server.method_3756();
        // Reached only when the fallback above threw. With a non-positive port, both this step and
        // the fallback produce nothing, so the method returns null and clears the cache.
        if (port > 0) {
            address = "127.0.0.1:" + port;
            cachedServerAddress = address;
            return address;
        }

        cachedServerAddress = null;
        return null;
    }

    /**
     * Works only while the server reports published. It calls method_27728 on the server and then
     * method_150 on the runtime class of that result; any reflective failure returns null after a
     * debug log.
     */
    @Override
    public String getWorldName() {
        ensureServerRef();
        if (server != null && server.method_3860()) {
            try {
                Object worldData = server.getClass().getMethod("method_27728").invoke(server);
                if (worldData == null) return null;
                // The world data type is resolved at runtime, so the method is looked up on its
                // actual class, by its intermediary name (getLevelName).
                java.lang.reflect.Method m = worldData.getClass().getMethod("method_150");
                Object name = m.invoke(worldData);
                return name != null ? name.toString() : null;
            } catch (Exception e) {
                Seamless.LOG.debug("Could not get world name from server", e);
            }
        }
        return null;
    }

    /**
     * Returns the toString of the method_3790 result, so the exact text depends on that type. The
     * result is null when the server is not published or the call fails.
     */
    @Override
    public String getGamemode() {
        ensureServerRef();
        if (server != null && server.method_3860()) {
            try {
                java.lang.reflect.Method m = server.getClass().getMethod("method_3790");
                Object gt = m.invoke(server);
                return gt != null ? gt.toString() : null;
            } catch (Exception e) {
                Seamless.LOG.debug("Could not get gamemode", e);
            }
        }
        return null;
    }

    /**
     * Uses the same lookup as getWorldName, but calls method_207 on the world data object and
     * returns its toString.
     */
    @Override
    public String getDifficulty() {
        ensureServerRef();
        if (server != null && server.method_3860()) {
            try {
                Object worldData = server.getClass().getMethod("method_27728").invoke(server);
                if (worldData == null) return null;
                java.lang.reflect.Method m = worldData.getClass().getMethod("method_207");
                Object d = m.invoke(worldData);
                return d != null ? d.toString() : null;
            } catch (Exception e) {
                Seamless.LOG.debug("Could not get difficulty", e);
            }
        }
        return null;
    }

    /**
     * Returns the method_14574 count from the server's method_3760 object. A result of 0 means
     * either no players or no published server, or a failed call; callers cannot tell these apart.
     */
    @Override
    public int getPlayerCount() {
        ensureServerRef();
        if (server != null && server.method_3860()) {
            try {
                return server.method_3760().method_14574();
            } catch (Exception e) {
                // ignore
            }
        }
        return 0;
    }

    /**
     * Follows the same pattern as getPlayerCount with method_14592, and also falls back to 0 when
     * the server is not published or the call fails.
     */
    @Override
    public int getMaxPlayers() {
        ensureServerRef();
        if (server != null && server.method_3860()) {
            try {
                return server.method_3760().method_14592();
            } catch (Exception e) {
                // ignore
            }
        }
        return 0;
    }

    /**
     * Performs the same refresh as isServerRunning and getServerAddress, without touching running
     * or the address cache.
     */
    private void ensureServerRef() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null && client.method_1576() != null) {
            server = client.method_1576();
        }
    }

    /**
     * Binding port 0 makes the operating system assign an unused port, which is read back and then
     * released. Returns -1 when the socket cannot be opened, which startServer handles with its
     * default port.
     */
    private int findFreePort() {
        try {
            java.net.ServerSocket socket = new java.net.ServerSocket(0);
            int port = socket.getLocalPort();
            // The socket must be closed so that the server can bind the same port when it
            // publishes.
            socket.close();
            Seamless.LOG.debug("Found free port: {}", port);
            return port;
        } catch (Exception e) {
            Seamless.LOG.error("Failed to find free port: {}", e.getMessage(), e);
            return -1; // Return -1 on error so we can handle it
        }
    }
}
