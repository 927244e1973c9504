package melrinor.seamless.util;

import melrinor.seamless.Seamless;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Client-side connector.
 * Opens the multiplayer connection screen for the given address.
 */
public class NeoForgeServerConnector {

    /**
     * Set before the client task is queued, so a second call made meanwhile is dropped; cleared
     * when the queued connect runs.
     */
    private static boolean connecting = false;

    public static void connectToServer(String ip, int port) {
        if (connecting) {
            Seamless.LOG.warn("Already connecting. Skipping duplicate connect.");
            return;
        }
        connecting = true;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            connecting = false;
            Seamless.LOG.error("Minecraft client not available");
            return;
        }
        // Screen changes must run on the client thread, so the connect is queued there instead of
        // running on the caller's thread.
        mc.execute(() -> {
            connecting = false;
            try {
                String address = ip + ":" + port;
                ServerAddress serverAddress = ServerAddress.parseString(address);
                ServerData serverData = new ServerData(
                    "Seamless Server",
                    address,
                    ServerData.Type.OTHER
                );

                // Join via the standard multiplayer connection screen
                ConnectScreen.startConnecting(mc.screen, mc, serverAddress, serverData, false, null);
                Seamless.LOG.info("Connecting to server: {}:{}", ip, port);
            } catch (Exception e) {
                // The clipboard copy leaves the address for a manual join.
                Seamless.LOG.error("Failed to connect to server", e);
                // Fallback: copy address to clipboard
                if (mc.keyboardHandler != null) {
                    mc.keyboardHandler.setClipboard(ip + ":" + port);
                }
            }
        });
    }
}
