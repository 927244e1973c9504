/*
 * Client entrypoint that connects Discord Rich Presence, installs the client packet handlers and
 * hooks a callback on the end of every client tick. The tick callback first waits until a player
 * exists and the backend is configured, then records the Minecraft and mod versions and registers
 * the user once; friend sync and online presence start only from the success callback. Every 300
 * ticks it also retries a dropped Discord connection and pushes the current menu, world or hosting
 * state.
 */
package melrinor.seamless.client;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.discord.SeamlessDiscordPresence;
import melrinor.seamless.hosting.HostController;
import melrinor.seamless.logging.SeamlessProductionLogger;
import melrinor.seamless.networking.FabricNetworkHandler;
import melrinor.seamless.util.VersionUtil;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeamlessClient implements ClientModInitializer {
    private static final Logger LOGGER = new SeamlessProductionLogger(LoggerFactory.getLogger(Seamless.MOD_NAME + "/Client"));

    /**
     * Set as soon as initialize is called, not on success, so a failed registration is never
     * retried on later ticks.
     */
    private static boolean userAuthInitialized = false;
    private static final int DISCORD_UPDATE_INTERVAL_TICKS = 300;
    private static int discordTickCounter = 0;
    /**
     * Together with discordHostingStartEpoch, keeps the hosting start time fixed: the time is
     * taken only on the first update that sees hosting, and any update that doesn't clears this
     * flag so a new session starts a fresh timer.
     */
    private static boolean discordWasHosting = false;
    private static long discordHostingStartEpoch = 0;

    @Override
    public void onInitializeClient() {
        LOGGER.debug("Initializing {} client", Seamless.MOD_NAME);
        SeamlessDiscordPresence.connect();
        ClientTickEvents.END_CLIENT_TICK.register(SeamlessClient::onClientTick);
        FabricNetworkHandler.registerClientHandlers();
        LOGGER.debug("{} client initialized", Seamless.MOD_NAME);
    }

    private static void onClientTick(class_310 client) {
        // Wait until the player exists and the backend is configured.
        if (!userAuthInitialized && client.field_1724 != null && BackendConfig.isBackendConfigured()) {
            // Set runtime metadata (read from Minecraft/Fabric at runtime)
            String mcVer = FabricLoader.getInstance().getModContainer("minecraft")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse(class_310.method_1551().method_1515() != null
                            ? class_310.method_1551().method_1515()
                            : "unknown");
            // The " Fabric" suffix added here is stripped again by updateDiscordPresence.
            VersionUtil.setMcVersion(mcVer + " Fabric");

            // If the Seamless mod container is missing, the mod version stays whatever VersionUtil
            // already held.
            FabricLoader.getInstance().getModContainer(Seamless.MOD_ID)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .ifPresent(VersionUtil::setModVersion);

            // Register user in Supabase profiles table (UUID-based, NOT Supabase Auth)
            ClientManager.getUserAuth().initialize(
                () -> {
                    LOGGER.debug("User registered successfully");
                    ClientManager.getFriendManager().syncFriendsFromBackend();
                    ClientManager.getPresenceManager().setOnline();
                },
                error -> LOGGER.debug("User registration error callback (offline mode): {}", error)
            );
            userAuthInitialized = true;
        }

        // Discord Rich Presence: update every ~15 seconds with game state and party
        if (++discordTickCounter >= DISCORD_UPDATE_INTERVAL_TICKS) {
            discordTickCounter = 0;
            // A retry is requested only while disconnected, and the presence update below runs
            // either way.
            if (!SeamlessDiscordPresence.isConnected()) {
                SeamlessDiscordPresence.requestRetryIfDisconnected();
            }
            updateDiscordPresence(client);
        }
    }

    private static void updateDiscordPresence(class_310 client) {
        // Strips the loader suffix, so a stored "<version> Fabric" yields details of "Minecraft
        // <version>".
        String mcVer = VersionUtil.getMcVersion().replace(" Fabric", "").replace(" NeoForge", "").trim();
        String details = "Minecraft " + mcVer;
        Long startEpoch = null;
        int partySize = 0, partyMax = 0;
        String state;

        if (client.field_1687 != null && client.field_1724 != null) {
            // getHostController builds lazily, so the host controller and its dependencies can
            // first be created at this point.
            HostController host = ClientManager.getHostController();
            if (host.isHosting()) {
                int pc = ClientManager.getServerHostManager().getPlayerCount();
                int max = ClientManager.getServerHostManager().getMaxPlayers();
                // A non-positive maximum falls back to 20; for example, 3 players with max 0 shows
                // "Hosting a world (3/20)" with a party of 3 of 20.
                if (max <= 0) max = 20;
                state = "Hosting a world (" + pc + "/" + max + ")";
                partySize = pc;
                partyMax = max;
                if (!discordWasHosting) {
                    discordWasHosting = true;
                    discordHostingStartEpoch = System.currentTimeMillis() / 1000;
                }
                startEpoch = discordHostingStartEpoch;
            } else {
                discordWasHosting = false;
                state = "In World";
            }
        } else {
            discordWasHosting = false;
            state = "In Menu";
        }
        SeamlessDiscordPresence.updatePresence(details, state, partySize, partyMax, startEpoch);
    }
}
