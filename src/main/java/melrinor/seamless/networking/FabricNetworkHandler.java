/*
 * Carries Seamless friend list, invite and mod sync packets over Fabric play networking in both
 * directions. Each receiver takes the payload's packet, schedules its handling with execute, and
 * dispatches on packet.type to a process method. Replies go back through the private sendToClient
 * overloads, and client code calls the public sendToServer overloads. Server state lives in static
 * fields: one FriendManager per player UUID, plus one shared InviteManager and one shared
 * ModSyncManager, each created on first use. registerClientHandlers and registerServerHandlers
 * must be called for the receivers to exist.
 */
package melrinor.seamless.networking;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.friends.Friend;
import melrinor.seamless.friends.FriendManager;
import melrinor.seamless.invite.InviteManager;
import melrinor.seamless.modsync.FabricModListProvider;
import melrinor.seamless.modsync.ModSyncManager;
import melrinor.seamless.networking.payloads.FriendListPayload;
import melrinor.seamless.networking.payloads.InvitePayload;
import melrinor.seamless.networking.payloads.ModSyncPayload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Handler for Fabric network packets
 * Manages packet reception and dispatching on client and server sides
 */
public class FabricNetworkHandler {

    /**
     * Keyed by player UUID and filled only by getServerFriendManager. Entries are never removed
     * here, so each player's manager is reused for the rest of the process. It is read and written
     * only from tasks scheduled with context.server().execute.
     */
    private static final Map<UUID, FriendManager> serverFriendManagers = new HashMap<>();
    /**
     * Shared by all players, so a code created by one player can be checked when another player
     * sends JOIN_BY_CODE. It stays null until the first invite packet reaches the server.
     */
    private static InviteManager serverInviteManager = null;
    /**
     * Lists the server's own loaded mods. It stays null until the first mod sync packet that needs
     * it.
     */
    private static ModSyncManager serverModSyncManager = null;

    /**
     * Register handlers for client-side packet reception
     */
    public static void registerClientHandlers() {
        // Register Friend List packet handler (from server to client)
        ClientPlayNetworking.registerGlobalReceiver(FriendListPayload.TYPE, (payload, context) -> {
            // Handling is deferred through context.client().execute instead of running in the
            // receiver callback. The try sits inside the task, so an exception from processing is
            // logged rather than thrown out of the scheduled task.
            context.client().execute(() -> {
                try {
                    processFriendListPacketClient(payload.packet());
                } catch (Exception e) {
                    Seamless.LOG.error("Failed to handle friend list packet on client", e);
                }
            });
        });

        // Register Invite packet handler (from server to client)
        ClientPlayNetworking.registerGlobalReceiver(InvitePayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                try {
                    processInvitePacketClient(payload.packet());
                } catch (Exception e) {
                    Seamless.LOG.error("Failed to handle invite packet on client", e);
                }
            });
        });

        // Register Mod Sync packet handler (from server to client)
        ClientPlayNetworking.registerGlobalReceiver(ModSyncPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                try {
                    processModSyncPacketClient(payload.packet());
                } catch (Exception e) {
                    Seamless.LOG.error("Failed to handle mod sync packet on client", e);
                }
            });
        });
    }

    /**
     * Register handlers for server-side packet reception
     */
    public static void registerServerHandlers() {
        // Register Friend List packet handler (from client to server)
        ServerPlayNetworking.registerGlobalReceiver(FriendListPayload.TYPE, (payload, context) -> {
            // Follows the same pattern as the client side, and the player is read inside the task.
            // The instanceof test also rejects a null player, in which case the packet is dropped
            // without a log.
            context.server().execute(() -> {
                try {
                    class_3222 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        processFriendListPacketServer(payload.packet(), serverPlayer);
                    }
                } catch (Exception e) {
                    Seamless.LOG.error("Failed to handle friend list packet on server", e);
                }
            });
        });

        // Register Invite packet handler (from client to server)
        ServerPlayNetworking.registerGlobalReceiver(InvitePayload.TYPE, (payload, context) -> {
            // Uses the same scheduling and player check as the friend list receiver above.
            context.server().execute(() -> {
                try {
                    class_3222 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        processInvitePacketServer(payload.packet(), serverPlayer);
                    }
                } catch (Exception e) {
                    Seamless.LOG.error("Failed to handle invite packet on server", e);
                }
            });
        });

        // Register Mod Sync packet handler (from client to server)
        ServerPlayNetworking.registerGlobalReceiver(ModSyncPayload.TYPE, (payload, context) -> {
            // Uses the same scheduling and player check as the friend list receiver above.
            context.server().execute(() -> {
                try {
                    class_3222 player = context.player();
                    if (player instanceof class_3222 serverPlayer) {
                        processModSyncPacketServer(payload.packet(), serverPlayer);
                    }
                } catch (Exception e) {
                    Seamless.LOG.error("Failed to handle mod sync packet on server", e);
                }
            });
        });
    }

    // ==================== PACKET PROCESSING (SERVER) ====================

    private static void processFriendListPacketServer(FriendListPacket packet,
            class_3222 player) {
        // Looked up before the switch, so even a packet type this method ignores creates the
        // player's manager and its folder on first contact.
        FriendManager friendManager = getServerFriendManager(player.method_5667());
        MinecraftServer server = player.method_51469().method_8503();

        switch (packet.type) {
            case REQUEST_FRIENDS:
                // Client is requesting their friend list - build full data
                List<FriendListPacket.FriendData> friendData = new ArrayList<>();
                for (Friend friend : friendManager.getAllFriends()) {
                    // A friend counts as online when server is non-null and method_14602 on
                    // server.method_3760() returns non-null for the friend's UUID. With a null
                    // server, every entry is sent as offline.
                    boolean isOnline = server != null && server.method_3760().method_14602(friend.getUuid()) != null;
                    friendData.add(new FriendListPacket.FriendData(friend.getUuid(), friend.getName(), isOnline));
                }
                // Send synced friend list back
                sendToClient(player, FriendListPacket.syncFriends(friendData));
                Seamless.LOG.debug("Sent friend list to player {}", player.method_5477().getString());
                break;
            case ADD_FRIEND:
                // Add a friend server-side - validate UUID first
                if (packet.friend != null) {
                    // A packet without a friend entry is ignored without a log. UUID.fromString
                    // throws IllegalArgumentException on a malformed string, and the catch logs it
                    // and leaves the manager unchanged.
                    try {
                        UUID friendUUID = UUID.fromString(packet.friend.uuid);
                        friendManager.addFriend(friendUUID, packet.friend.name);
                        Seamless.LOG.debug("Player {} added friend: {}", player.method_5477().getString(),
                                packet.friend.name);
                    } catch (IllegalArgumentException e) {
                        Seamless.LOG.error("Invalid UUID in ADD_FRIEND packet: {}", packet.friend.uuid);
                    }
                }
                break;
            case REMOVE_FRIEND:
                // Remove a friend server-side - validate UUID first
                if (packet.friend != null) {
                    // Handles a missing entry or a malformed UUID the same way as ADD_FRIEND.
                    try {
                        UUID friendUUID = UUID.fromString(packet.friend.uuid);
                        friendManager.removeFriend(friendUUID);
                        Seamless.LOG.debug("Player {} removed friend: {}", player.method_5477().getString(),
                                packet.friend.uuid);
                    } catch (IllegalArgumentException e) {
                        Seamless.LOG.error("Invalid UUID in REMOVE_FRIEND packet: {}", packet.friend.uuid);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void processFriendListPacketClient(FriendListPacket packet) {
        FriendManager friendManager = ClientManager.getFriendManager();

        switch (packet.type) {
            // Entries are merged, not replaced. Stored friends that are absent from the packet are
            // left as they are, and a bad UUID skips only its own entry. Example: with stored
            // friend A and a packet listing only B, the result is A plus B, with B's online flag
            // taken from the packet.
            case SYNC_FRIENDS:
                // Update local friends list from server
                for (FriendListPacket.FriendData friendData : packet.friends) {
                    try {
                        UUID friendUUID = UUID.fromString(friendData.uuid);
                        Friend friend = friendManager.getFriend(friendUUID);
                        if (friend == null) {
                            // Add friend
                            friendManager.addFriend(friendUUID, friendData.name);
                            // Re-read after addFriend so the online flag is set only if the
                            // manager now holds the friend. If getFriend still returns null,
                            // setFriendOnline is skipped.
                            friend = friendManager.getFriend(friendUUID);
                        } else {
                            // Update friend name if it changed
                            friendManager.updateFriendName(friendUUID, friendData.name);
                        }
                        // Set online status
                        if (friend != null) {
                            friendManager.setFriendOnline(friendUUID, friendData.online);
                        }
                    } catch (IllegalArgumentException e) {
                        Seamless.LOG.error("Invalid UUID in friend data: {}", friendData.uuid);
                    }
                }
                Seamless.LOG.debug("Synced {} friends from server", packet.friends.size());
                break;
            default:
                break;
        }
    }

    private static void processInvitePacketServer(InvitePacket packet, class_3222 player) {
        // Fetched before the switch, so any invite packet creates the shared manager.
        InviteManager inviteManager = getServerInviteManager();

        switch (packet.type) {
            // A missing serverAddress or serverName is replaced by "unknown" or "Server" only for
            // createInvite. The reply echoes the packet's own fields, which may still be null.
            case CREATE_INVITE:
                // Create an invite code server-side
                String code = inviteManager.createInvite(
                        packet.serverAddress != null ? packet.serverAddress : "unknown",
                        packet.serverName != null ? packet.serverName : "Server");
                // Send code back to client
                sendToClient(player, InvitePacket.inviteCreated(code, packet.serverAddress, packet.serverName));
                Seamless.LOG.debug("Created invite code {} for player {}", code, player.method_5477().getString());
                break;
            // A null code gets no reply at all. Otherwise the client is always answered:
            // inviteValid with the stored server address when the code is known and not expired,
            // and inviteInvalid when it is unknown or expired.
            case JOIN_BY_CODE:
                // Validate invite code
                if (packet.code != null) {
                    InviteManager.InviteInfo info = inviteManager.getInviteInfo(packet.code);
                    if (info != null && !info.isExpired()) {
                        // Valid code - send server info back
                        sendToClient(player, InvitePacket.inviteValid(packet.code, info.getServerAddress()));
                        Seamless.LOG.debug("Player {} validated invite code {}", player.method_5477().getString(),
                                packet.code);
                    } else {
                        // Invalid or expired code
                        sendToClient(player, InvitePacket.inviteInvalid(packet.code));
                        Seamless.LOG.warn("Player {} tried invalid/expired invite code {}",
                                player.method_5477().getString(), packet.code);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only logs the server's reply; nothing here acts on the code or address.
     */
    private static void processInvitePacketClient(InvitePacket packet) {
        // Client only logs the responses
        switch (packet.type) {
            case INVITE_CREATED:
                Seamless.LOG.debug("Invite code created: {} for server {}", packet.code, packet.serverAddress);
                break;
            case INVITE_VALID:
                Seamless.LOG.debug("Invite code {} is valid. Server: {}", packet.code, packet.serverAddress);
                break;
            case INVITE_INVALID:
                Seamless.LOG.warn("Invite code {} is invalid or expired", packet.code);
                break;
            default:
                break;
        }
    }

    private static void processModSyncPacketServer(ModSyncPacket packet,
            class_3222 player) {
        switch (packet.type) {
            case REQUEST_MODS:
                // Client wants server's mod list - send it back
                ModSyncManager modSyncManager = getServerModSyncManager();
                // The reply is built from the server's own loaded mods, as listed by the shared
                // manager.
                List<ModSyncPacket.ModInfo> serverMods = modSyncManager.getLocalMods();
                sendToClient(player, ModSyncPacket.sendMods(serverMods));
                Seamless.LOG.debug("Sent mod list to player {}", player.method_5477().getString());
                break;
            case SEND_MODS:
                // Client sent their mod list - compare it with the server's as the host's and notify if mismatch
                ModSyncManager serverModSync = new ModSyncManager(() -> packet.mods.stream().collect(Collectors.toMap(m -> m.modId, m -> m.version)));
                serverModSync.setHostMods(getServerModSyncManager().getLocalMods());
                ModSyncManager.ModSyncResult result = serverModSync.compareMods();
                // Only a mismatch is reported to the client; a compatible client gets no packet,
                // just a debug log.
                if (result.hasIssues()) {
                    sendToClient(player,
                            ModSyncPacket.modsMismatch(result.getMissingMods(), result.getIncompatibleMods()));
                    Seamless.LOG.warn("Mod mismatch detected for player {}: {}", player.method_5477().getString(),
                            result.getMessage());
                } else {
                    Seamless.LOG.debug("All mods compatible for player {}", player.method_5477().getString());
                }
                break;
            default:
                break;
        }
    }

    private static void processModSyncPacketClient(ModSyncPacket packet) {
        switch (packet.type) {
            case SEND_MODS:
                // Server sent their mod list - compare and log if mismatch
                ModSyncManager clientModSync = getClientModSyncManager();
                clientModSync.setHostMods(packet.mods);
                ModSyncManager.ModSyncResult result = clientModSync.compareMods();
                if (result.hasIssues()) {
                    Seamless.LOG.warn("Mod mismatch detected: {}", result.getMessage());
                } else {
                    Seamless.LOG.debug("All mods are compatible with server");
                }
                break;
            case MODS_MISMATCH:
                // Server detected a mismatch
                Seamless.LOG.error("Mod mismatch: Missing: {}, Incompatible: {}",
                        packet.missingMods, packet.incompatibleMods);
                break;
            default:
                break;
        }
    }

    // ==================== PACKET SENDING ====================

    /**
     * Send Friend List packet from client to server
     */
    public static void sendToServer(FriendListPacket packet) {
        // Each sendToServer overload sends only when method_1562 on the client instance returns
        // non-null. Otherwise the packet is dropped silently and the caller is not told.
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null) {
            ClientPlayNetworking.send(new FriendListPayload(packet));
        }
    }

    /**
     * Send Invite packet from client to server
     */
    public static void sendToServer(InvitePacket packet) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null) {
            ClientPlayNetworking.send(new InvitePayload(packet));
        }
    }

    /**
     * Send Mod Sync packet from client to server
     */
    public static void sendToServer(ModSyncPacket packet) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null) {
            ClientPlayNetworking.send(new ModSyncPayload(packet));
        }
    }

    /**
     * Send Friend List packet from server to client
     */
    private static void sendToClient(class_3222 player, FriendListPacket packet) {
        // Wraps the packet in the payload type that the client receivers are registered for.
        ServerPlayNetworking.send(player, new FriendListPayload(packet));
    }

    /**
     * Send Invite packet from server to client
     */
    private static void sendToClient(class_3222 player, InvitePacket packet) {
        ServerPlayNetworking.send(player, new InvitePayload(packet));
    }

    /**
     * Send Mod Sync packet from server to client
     */
    private static void sendToClient(class_3222 player, ModSyncPacket packet) {
        ServerPlayNetworking.send(player, new ModSyncPayload(packet));
    }

    // ==================== HELPER METHODS ====================

    /**
     * Get or create the server-side FriendManager of a player, kept in a folder of its own
     */
    private static FriendManager getServerFriendManager(UUID playerUuid) {
        FriendManager serverFriendManager = serverFriendManagers.get(playerUuid);
        // On a cache miss, it creates config/seamless relative to the working directory and calls
        // BackendConfig.init on that folder. It then gives the player a FriendManager rooted at
        // config/seamless/<player uuid>. The boolean from mkdirs is not checked, so an existing
        // folder and a failed creation look the same.
        if (serverFriendManager == null) {
            File configDir = new File("config/seamless");
            configDir.mkdirs();
            BackendConfig.init(configDir);
            serverFriendManager = new FriendManager(new File(configDir, playerUuid.toString()));
            serverFriendManagers.put(playerUuid, serverFriendManager);
            Seamless.LOG.debug("Initialized server-side FriendManager");
        }
        return serverFriendManager;
    }

    /**
     * Get or create server-side InviteManager
     */
    private static InviteManager getServerInviteManager() {
        // Created lazily without locking. Every caller in this class reaches it from inside a
        // server execute task.
        if (serverInviteManager == null) {
            serverInviteManager = new InviteManager();
            Seamless.LOG.debug("Initialized server-side InviteManager");
        }
        return serverInviteManager;
    }

    /**
     * Get or create server-side ModSyncManager (singleton pattern)
     */
    private static ModSyncManager getServerModSyncManager() {
        // One provider-backed manager is reused for every REQUEST_MODS reply and as the host
        // source of each SEND_MODS comparison. setHostMods is never called on it here, so its own
        // host map stays empty.
        if (serverModSyncManager == null) {
            serverModSyncManager = new ModSyncManager(new FabricModListProvider());
            Seamless.LOG.debug("Initialized server-side ModSyncManager");
        }
        return serverModSyncManager;
    }

    /**
     * Create a client-side ModSyncManager
     */
    private static ModSyncManager getClientModSyncManager() {
        // New instance for each comparison
        return new ModSyncManager(new FabricModListProvider());
    }
}
