/*
 * Registers four two-way payload types with NeoForge and routes each received packet to a
 * side-specific processor for friend lists, invite codes, mod lists or P2P handshakes. Every
 * handler first defers to the main thread with enqueueWork and unwraps the payload's packet. On
 * the server, each handler also checks that the sender is a ServerPlayer before processing. Server
 * processors keep static, lazily created managers: one friend manager per player UUID, one invite
 * manager and one mod sync manager, all kept for as long as the class is loaded. Replies go back
 * through sendToClient, while client code starts exchanges through the sendToServer overloads,
 * which do nothing without an open connection.
 */
package melrinor.seamless.networking;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.friends.Friend;
import melrinor.seamless.friends.FriendManager;
import melrinor.seamless.invite.InviteManager;
import melrinor.seamless.modsync.ModSyncManager;
import melrinor.seamless.modsync.NeoForgeModListProvider;
import melrinor.seamless.p2p.P2PState;
import melrinor.seamless.networking.payloads.FriendListPayload;
import melrinor.seamless.networking.payloads.InvitePayload;
import melrinor.seamless.networking.payloads.ModSyncPayload;
import melrinor.seamless.networking.payloads.P2PHandshakePayload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "seamless")
public class NeoForgeNetworkHandler {
    // Server-side managers (shared across all players, but one friend list per player)
    private static final Map<UUID, FriendManager> serverFriendManagers = new HashMap<>();
    /**
     * Created on first use by getServerInviteManager and then shared by every player's
     * CREATE_INVITE and JOIN_BY_CODE requests.
     */
    private static InviteManager serverInviteManager;
    /**
     * Created on first use; its provider reads the server's own mod list, which serves both as the
     * reply to REQUEST_MODS and as the host side when a client's SEND_MODS is checked.
     */
    private static ModSyncManager serverModSyncManager;
    
    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Each playBidirectional call below binds a payload type and its stream codec to a pair of
        // handlers: the ...Client method for payloads arriving on the client and the ...Server
        // method for those arriving on the server.
        final PayloadRegistrar registrar = event.registrar("seamless");
        
        // Register bidirectional payloads (client can receive from server, server can receive from client)
        registrar.playBidirectional(
            FriendListPayload.TYPE,
            FriendListPayload.STREAM_CODEC,
            NeoForgeNetworkHandler::handleFriendListPacketClient,
            NeoForgeNetworkHandler::handleFriendListPacketServer
        );
        
        registrar.playBidirectional(
            InvitePayload.TYPE,
            InvitePayload.STREAM_CODEC,
            NeoForgeNetworkHandler::handleInvitePacketClient,
            NeoForgeNetworkHandler::handleInvitePacketServer
        );
        
        registrar.playBidirectional(
            ModSyncPayload.TYPE,
            ModSyncPayload.STREAM_CODEC,
            NeoForgeNetworkHandler::handleModSyncPacketClient,
            NeoForgeNetworkHandler::handleModSyncPacketServer
        );
        // P2P handshake
        registrar.playBidirectional(
            P2PHandshakePayload.TYPE,
            P2PHandshakePayload.STREAM_CODEC,
            NeoForgeNetworkHandler::handleP2PHandshakeClient,
            NeoForgeNetworkHandler::handleP2PHandshakeServer
        );
        
        Seamless.LOG.info("Registered NeoForge network payloads");
    }
    
    /**
     * enqueueWork hands processing to the main game thread, so friend list changes happen there
     * rather than in the network callback; every handler below uses the same pattern.
     */
    public static void handleFriendListPacketClient(FriendListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            processFriendListPacketClient(payload.packet());
        });
    }
    
    public static void handleFriendListPacketServer(FriendListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On the server, context.player() is the sender; the instanceof check skips processing
            // for any sender that is not a ServerPlayer, and the same guard appears in every
            // server handler.
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                processFriendListPacketServer(payload.packet(), serverPlayer);
            }
        });
    }
    
    public static void handleInvitePacketClient(InvitePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            processInvitePacketClient(payload.packet());
        });
    }
    
    public static void handleInvitePacketServer(InvitePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                processInvitePacketServer(payload.packet(), serverPlayer);
            }
        });
    }
    
    public static void handleModSyncPacketClient(ModSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            processModSyncPacketClient(payload.packet());
        });
    }
    
    public static void handleModSyncPacketServer(ModSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                processModSyncPacketServer(payload.packet(), serverPlayer);
            }
        });
    }

    /**
     * The client only logs the session ID from a handshake; no state changes on this side.
     */
    public static void handleP2PHandshakeClient(P2PHandshakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Seamless.LOG.debug("Received P2PHandshake on client: sessionId={}", payload.packet().sessionId);
        });
    }

    public static void handleP2PHandshakeServer(P2PHandshakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                // Compare the normalized session id against the hosted one (log only)
                String expected = P2PState.getHostSessionId();
                // Normalizes the received ID by upper-casing with the root locale and stripping
                // all whitespace, so " ab 12 " becomes "AB12" before comparison; a null ID stays
                // null.
                String got = payload.packet().sessionId != null ? payload.packet().sessionId.toUpperCase(Locale.ROOT).replaceAll("\\s+", "") : null;
                // A warning is logged only when both IDs exist and differ; if no session is hosted
                // or the client sent none, the handshake is logged as ok. Either way nothing else
                // happens, since this branch only logs.
                if (expected != null && got != null && !expected.equals(got)) {
                    Seamless.LOG.warn("P2PHandshake session mismatch: expected={}, got={}, player={}", expected, got, serverPlayer.getName().getString());
                } else {
                    Seamless.LOG.info("P2PHandshake ok: sessionId={}, player={}", got, serverPlayer.getName().getString());
                }
            }
        });
    }
    
    /**
     * Processes a friend list packet on the server
     */
    private static void processFriendListPacketServer(FriendListPacket packet, ServerPlayer player) {
        // Looking up the friend manager creates it, along with its config directory, the first
        // time this player sends any friend list packet.
        FriendManager friendManager = getServerFriendManager(player.getUUID());
        MinecraftServer server = player.level().getServer();
        
        // Packet types without a case here, such as UPDATE_STATUS, leave the switch with no reply
        // and no log.
        switch (packet.type) {
            case REQUEST_FRIENDS:
                // Send friend list to client
                List<FriendListPacket.FriendData> friendData = new ArrayList<>();
                for (Friend friend : friendManager.getAllFriends()) {
                    boolean isOnline = false;
                    // Without a server every friend is reported offline; otherwise a friend counts
                    // as online only if the player list finds a connected player with that UUID.
                    if (server != null) {
                        ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(friend.getUuid());
                        isOnline = onlinePlayer != null;
                    }
                    friendData.add(new FriendListPacket.FriendData(
                        friend.getUuid(),
                        friend.getName(),
                        isOnline
                    ));
                }
                // The whole list goes back in one packet built by syncFriends; for a player with
                // three friends, two of them connected, the client gets three entries with two
                // marked online.
                sendToClient(player, FriendListPacket.syncFriends(friendData));
                Seamless.LOG.debug("Sent friend list to player {}", player.getName().getString());
                break;
                
            case ADD_FRIEND:
                if (packet.friend != null) {
                    try {
                        // UUID.fromString throws IllegalArgumentException on a malformed string;
                        // it is caught and logged, so a bad entry changes nothing and no reply is
                        // sent. A packet with a null friend field is ignored without a log.
                        UUID friendUUID = UUID.fromString(packet.friend.uuid);
                        friendManager.addFriend(friendUUID, packet.friend.name);
                        Seamless.LOG.info("Player {} added friend: {}", player.getName().getString(), packet.friend.name);
                    } catch (IllegalArgumentException e) {
                        Seamless.LOG.error("Invalid UUID in ADD_FRIEND packet: {}", packet.friend.uuid);
                    }
                }
                break;
                
            case REMOVE_FRIEND:
                if (packet.friend != null) {
                    try {
                        UUID friendUUID = UUID.fromString(packet.friend.uuid);
                        // No confirmation is sent to the client; a later REQUEST_FRIENDS returns
                        // the updated list.
                        friendManager.removeFriend(friendUUID);
                        Seamless.LOG.info("Player {} removed friend: {}", player.getName().getString(), packet.friend.uuid);
                    } catch (IllegalArgumentException e) {
                        Seamless.LOG.error("Invalid UUID in REMOVE_FRIEND packet: {}", packet.friend.uuid);
                    }
                }
                break;
                
            case SYNC_FRIENDS:
                Seamless.LOG.debug("Received SYNC_FRIENDS from client (unexpected)");
                break;
        }
    }
    
    /**
     * Processes a friend list packet on the client
     */
    private static void processFriendListPacketClient(FriendListPacket packet) {
        // Uses the friend manager held by ClientManager; synced entries are merged into it, and
        // friends absent from the packet are left in place.
        FriendManager friendManager = ClientManager.getFriendManager();
        
        switch (packet.type) {
            case REQUEST_FRIENDS:
            case ADD_FRIEND:
            case REMOVE_FRIEND:
            case UPDATE_STATUS:
                // These are client->server packets, shouldn't be received on client
                Seamless.LOG.debug("Received {} packet on client (unexpected)", packet.type);
                break;
                
            case SYNC_FRIENDS:
                // Update local friend list from server
                for (FriendListPacket.FriendData friendData : packet.friends) {
                    try {
                        UUID friendUUID = UUID.fromString(friendData.uuid);
                        Friend friend = friendManager.getFriend(friendUUID);
                        
                        // New friends are added and then looked up again so their online flag can
                        // be set; known friends only get their name refreshed.
                        if (friend == null) {
                            // Add new friend
                            friendManager.addFriend(friendUUID, friendData.name);
                            friend = friendManager.getFriend(friendUUID);
                        } else {
                            // Update name if needed
                            friendManager.updateFriendName(friendUUID, friendData.name);
                        }
                        
                        // Update online status
                        if (friend != null) {
                            // The online flag is set only when a friend object was found, so it is
                            // skipped if the lookup after adding still returns null.
                            friendManager.setFriendOnline(friendUUID, friendData.online);
                        }
                    } catch (IllegalArgumentException e) {
                        Seamless.LOG.error("Invalid UUID in friend data: {}", friendData.uuid);
                    }
                }
                Seamless.LOG.debug("Synced {} friends from server", packet.friends.size());
                break;
        }
    }
    
    /**
     * Processes an invite packet on the server
     */
    private static void processInvitePacketServer(InvitePacket packet, ServerPlayer player) {
        // All players share one invite manager, so a code created by one player is checked against
        // the same instance when another player sends JOIN_BY_CODE.
        InviteManager inviteManager = getServerInviteManager();
        
        switch (packet.type) {
            case CREATE_INVITE:
                // Missing fields are stored as "unknown" and "Server", but the reply below echoes
                // the packet's original values, which may still be null.
                String code = inviteManager.createInvite(
                    packet.serverAddress != null ? packet.serverAddress : "unknown",
                    packet.serverName != null ? packet.serverName : "Server"
                );
                sendToClient(player, InvitePacket.inviteCreated(code, packet.serverAddress, packet.serverName));
                Seamless.LOG.info("Created invite code {} for player {}", code, player.getName().getString());
                break;
                
            case JOIN_BY_CODE:
                // A JOIN_BY_CODE with no code gets no reply at all.
                if (packet.code != null) {
                    InviteManager.InviteInfo info = inviteManager.getInviteInfo(packet.code);
                    // Both an unknown code (null info) and an expired one produce an invalid
                    // reply; only a live code returns the stored server address as valid.
                    if (info != null && !info.isExpired()) {
                        sendToClient(player, InvitePacket.inviteValid(packet.code, info.getServerAddress()));
                        Seamless.LOG.info("Player {} validated invite code {}", player.getName().getString(), packet.code);
                    } else {
                        sendToClient(player, InvitePacket.inviteInvalid(packet.code));
                        Seamless.LOG.warn("Player {} tried invalid/expired invite code {}", player.getName().getString(), packet.code);
                    }
                }
                break;
                
            case INVITE_CREATED:
            case INVITE_VALID:
            case INVITE_INVALID:
                Seamless.LOG.debug("Received {} packet on server (unexpected)", packet.type);
                break;
        }
    }
    
    /**
     * Processes an invite packet on the client
     */
    private static void processInvitePacketClient(InvitePacket packet) {
        // Invite replies are only logged on the client; nothing here stores the code or connects
        // to the returned address.
        switch (packet.type) {
            case CREATE_INVITE:
            case JOIN_BY_CODE:
                Seamless.LOG.debug("Received {} packet on client (unexpected)", packet.type);
                break;
                
            case INVITE_CREATED:
                Seamless.LOG.info("Invite code created: {} for server {}", packet.code, packet.serverAddress);
                break;
                
            case INVITE_VALID:
                Seamless.LOG.info("Invite code {} is valid. Server: {}", packet.code, packet.serverAddress);
                break;
                
            case INVITE_INVALID:
                Seamless.LOG.warn("Invite code {} is invalid or expired", packet.code);
                break;
        }
    }
    
    /**
     * Processes a mod sync packet on the server
     */
    private static void processModSyncPacketServer(ModSyncPacket packet, ServerPlayer player) {
        switch (packet.type) {
            case REQUEST_MODS:
                // Send server's mod list to client
                ModSyncManager modSyncManager = getServerModSyncManager();
                // REQUEST_MODS replies with the server's own installed mods, read through the
                // shared manager.
                List<ModSyncPacket.ModInfo> serverMods = modSyncManager.getLocalMods();
                sendToClient(player, ModSyncPacket.sendMods(serverMods));
                Seamless.LOG.debug("Sent mod list to player {}", player.getName().getString());
                break;
                
            case SEND_MODS:
                // Compare the client's mod list with the server's as the host's
                ModSyncManager serverModSync = new ModSyncManager(() -> packet.mods.stream().collect(Collectors.toMap(m -> m.modId, m -> m.version)));
                serverModSync.setHostMods(getServerModSyncManager().getLocalMods());
                
                ModSyncManager.ModSyncResult result = serverModSync.compareMods();
                // Only a result with issues sends a modsMismatch reply carrying the missing and
                // incompatible mods; a compatible client gets no packet, only a server log line.
                if (result.hasIssues()) {
                    sendToClient(player, ModSyncPacket.modsMismatch(
                        result.getMissingMods(),
                        result.getIncompatibleMods()
                    ));
                    Seamless.LOG.warn("Mod mismatch detected for player {}: {}", 
                        player.getName().getString(), result.getMessage());
                } else {
                    Seamless.LOG.info("All mods compatible for player {}", player.getName().getString());
                }
                break;
                
            case MODS_MISMATCH:
                Seamless.LOG.debug("Received MODS_MISMATCH on server (unexpected)");
                break;
        }
    }
    
    /**
     * Processes a mod sync packet on the client
     */
    private static void processModSyncPacketClient(ModSyncPacket packet) {
        switch (packet.type) {
            case REQUEST_MODS:
                Seamless.LOG.debug("Received REQUEST_MODS on client (unexpected)");
                break;
                
            case SEND_MODS:
                // Compare with local mods
                ModSyncManager clientModSync = getClientModSyncManager();
                // The server's list becomes the host side, so compareMods judges the client's own
                // mods against it.
                clientModSync.setHostMods(packet.mods);
                
                ModSyncManager.ModSyncResult result = clientModSync.compareMods();
                if (result.hasIssues()) {
                    Seamless.LOG.warn("Mod mismatch detected: {}", result.getMessage());
                } else {
                    Seamless.LOG.info("All mods are compatible with server");
                }
                break;
                
            // The server's mismatch verdict is only logged; the client takes no further action
            // here.
            case MODS_MISMATCH:
                Seamless.LOG.error("Mod mismatch: Missing: {}, Incompatible: {}", 
                    packet.missingMods, packet.incompatibleMods);
                break;
        }
    }
    
    /**
     * Sends a packet from client to server
     */
    public static void sendToServer(FriendListPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Sending needs an open play connection; with none, for example before joining a world,
        // the packet is dropped without a log.
        if (mc.getConnection() != null) {
            try {
                mc.getConnection().send(new FriendListPayload(packet));
                Seamless.LOG.debug("Sent friend list packet to server: {}", packet.type);
            } catch (Exception e) {
                Seamless.LOG.error("Failed to send friend list packet to server", e);
            }
        }
    }
    
    public static void sendToServer(InvitePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            try {
                mc.getConnection().send(new InvitePayload(packet));
                Seamless.LOG.debug("Sent invite packet to server: {}", packet.type);
            } catch (Exception e) {
                Seamless.LOG.error("Failed to send invite packet to server", e);
            }
        }
    }
    
    public static void sendToServer(ModSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            try {
                mc.getConnection().send(new ModSyncPayload(packet));
                Seamless.LOG.debug("Sent mod sync packet to server: {}", packet.type);
            } catch (Exception e) {
                Seamless.LOG.error("Failed to send mod sync packet to server", e);
            }
        }
    }
    
    /**
     * Sends a P2P handshake from client to server
     */
    public static void sendToServer(P2PHandshakePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            try {
                mc.getConnection().send(new P2PHandshakePayload(packet));
                Seamless.LOG.debug("Sent P2P handshake to server: {}", packet.sessionId);
            } catch (Exception e) {
                Seamless.LOG.error("Failed to send P2P handshake to server", e);
            }
        }
    }

    /**
     * Sends a packet from server to client
     */
    private static void sendToClient(ServerPlayer player, FriendListPacket packet) {
        try {
            // A player whose connection is null gets nothing; any exception while sending is
            // logged instead of propagating into the packet processor that called this.
            if (player.connection != null) {
                player.connection.send(new FriendListPayload(packet));
            }
        } catch (Exception e) {
            Seamless.LOG.error("Failed to send friend list packet to client", e);
        }
    }
    
    private static void sendToClient(ServerPlayer player, InvitePacket packet) {
        try {
            if (player.connection != null) {
                player.connection.send(new InvitePayload(packet));
            }
        } catch (Exception e) {
            Seamless.LOG.error("Failed to send invite packet to client", e);
        }
    }
    
    private static void sendToClient(ServerPlayer player, ModSyncPacket packet) {
        try {
            if (player.connection != null) {
                player.connection.send(new ModSyncPayload(packet));
            }
        } catch (Exception e) {
            Seamless.LOG.error("Failed to send mod sync packet to client", e);
        }
    }
    
    // ==================== Server-Side Manager Access ====================
    
    private static FriendManager getServerFriendManager(UUID playerUuid) {
        // Managers are created lazily per player UUID and cached in the static map, so later
        // packets from the same player reuse the same instance and its loaded state.
        FriendManager serverFriendManager = serverFriendManagers.get(playerUuid);
        if (serverFriendManager == null) {
            // The path is relative to the process working directory: a player with UUID U gets the
            // directory config/seamless/U, created before the manager is built on it.
            File configDir = new File("config/seamless/" + playerUuid);
            configDir.mkdirs();
            serverFriendManager = new FriendManager(configDir);
            serverFriendManagers.put(playerUuid, serverFriendManager);
            Seamless.LOG.info("Initialized server-side FriendManager");
        }
        return serverFriendManager;
    }
    
    private static InviteManager getServerInviteManager() {
        // Created on the first invite request of any player and reused for every later one.
        if (serverInviteManager == null) {
            serverInviteManager = new InviteManager();
            Seamless.LOG.info("Initialized server-side InviteManager");
        }
        return serverInviteManager;
    }
    
    private static ModSyncManager getServerModSyncManager() {
        if (serverModSyncManager == null) {
            serverModSyncManager = new ModSyncManager(new NeoForgeModListProvider());
            Seamless.LOG.info("Initialized server-side ModSyncManager");
        }
        return serverModSyncManager;
    }
    
    /**
     * Unlike the server getter, this returns a new manager on every call, reading the client's
     * loaded mods through NeoForge's mod list.
     */
    private static ModSyncManager getClientModSyncManager() {
        // Client can also use ModSyncManager to track local mods
        return new ModSyncManager(new NeoForgeModListProvider());
    }
}
