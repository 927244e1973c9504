/*
 * Lazily builds and caches every client-side service in static fields; each getter creates its
 * object on the first call and returns that same object afterwards. Services share instances
 * through the other getters, so one HttpService, one UserAuth, one SessionManager and one
 * SessionTrackingService feed everything built here. The getters are plain null checks with no
 * locking. BackendConfig.init is called only from getFriendManager, so any config read before that
 * first call comes from the default config/seamless path, and an HttpService built before then
 * keeps those values.
 */
package melrinor.seamless.client;

import melrinor.seamless.Seamless;
import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.backend.OkHttpService;
import melrinor.seamless.friends.FriendManager;
import melrinor.seamless.hosting.FabricServerHost;
import melrinor.seamless.hosting.HostController;
import melrinor.seamless.hosting.JoinController;
import melrinor.seamless.hosting.ServerHostManager;
import melrinor.seamless.logging.ClientLogService;
import melrinor.seamless.messages.MessageManager;
import melrinor.seamless.moderation.ModerationService;
import melrinor.seamless.presence.PresenceManager;
import melrinor.seamless.session.SessionManager;
import melrinor.seamless.session.SessionTrackingService;
import melrinor.seamless.session.realtime.OkHttpRealtimeService;
import melrinor.seamless.session.realtime.RealtimeService;
import melrinor.seamless.stats.PlayerStatsService;

import java.io.File;

import net.minecraft.class_310;

/**
 * Singleton provider for all client-side services.
 * All heavy networking objects (HttpService, FriendManager, etc.) are initialized here
 * on first access.
 */
public class ClientManager {

    /**
     * Reused by every service built here, so they all send requests with the same project id and
     * anon key.
     */
    private static HttpService httpService;
    private static FriendManager friendManager;
    private static ServerHostManager serverHostManager;
    private static SessionManager sessionManager;
    private static SessionTrackingService sessionTracking;
    private static PresenceManager presenceManager;
    private static MessageManager messageManager;
    private static ClientLogService clientLogService;
    private static ModerationService moderationService;
    private static PlayerStatsService playerStatsService;
    private static HostController hostController;
    private static JoinController joinController;
    /**
     * One identity object shared by FriendManager, PresenceManager, MessageManager and
     * ModerationService, so registration done through it is visible to all of them.
     */
    private static UserAuth userAuth;

    /**
     * Shared HTTP service for all Supabase/session-service calls.
     */
    public static HttpService getHttpService() {
        if (httpService == null) {
            // The project id and anon key are taken at construction; later config reloads do not
            // change this instance.
            httpService = new OkHttpService(BackendConfig.getProjectId(), BackendConfig.getAnonKey());
        }
        return httpService;
    }

    public static FriendManager getFriendManager() {
        if (friendManager == null) {
            class_310 mc = class_310.method_1551();
            // The seamless config folder sits under the directory held in mc.field_1697 and is
            // created if missing; the boolean result of mkdirs is not checked.
            File configDir = new File(mc.field_1697, "config/seamless");
            configDir.mkdirs();
            // Points BackendConfig at this folder and clears its loaded flag, so the next config
            // read reloads from here, with environment variables applied on top of the file.
            BackendConfig.init(configDir);
            friendManager = new FriendManager(configDir, getUserAuth(), getHttpService());
            Seamless.LOG.debug("FriendManager initialized");
        }
        return friendManager;
    }

    public static SessionManager getSessionManager() {
        if (sessionManager == null) {
            // Realtime client built from the backend base URL (the project's supabase.co URL
            // unless overridden) and the anon key; the third argument is null.
            RealtimeService realtime = new OkHttpRealtimeService(
                    BackendConfig.getBackendUrl(),
                    BackendConfig.getAnonKey(),
                    null
            );
            sessionManager = new SessionManager(realtime);
            Seamless.LOG.debug("SessionManager initialized");
        }
        return sessionManager;
    }

    public static ServerHostManager getServerHostManager() {
        if (serverHostManager == null) {
            // Built only around a FabricServerHost, with no HTTP or auth service passed in.
            serverHostManager = new ServerHostManager(new FabricServerHost());
            Seamless.LOG.debug("ServerHostManager initialized");
        }
        return serverHostManager;
    }

    public static SessionTrackingService getSessionTrackingService() {
        if (sessionTracking == null) {
            // Shared by HostController and JoinController, so hosting and joining record sessions
            // through one tracker.
            sessionTracking = new SessionTrackingService(getHttpService());
            Seamless.LOG.debug("SessionTrackingService initialized");
        }
        return sessionTracking;
    }

    public static PresenceManager getPresenceManager() {
        if (presenceManager == null) {
            presenceManager = new PresenceManager(getUserAuth(), getHttpService());
            Seamless.LOG.debug("PresenceManager initialized");
        }
        return presenceManager;
    }

    public static MessageManager getMessageManager() {
        if (messageManager == null) {
            messageManager = new MessageManager(getUserAuth(), getHttpService());
            Seamless.LOG.debug("MessageManager initialized");
        }
        return messageManager;
    }

    public static ClientLogService getClientLogService() {
        if (clientLogService == null) {
            clientLogService = new ClientLogService(getHttpService());
            Seamless.LOG.debug("ClientLogService initialized");
        }
        return clientLogService;
    }

    public static ModerationService getModerationService() {
        if (moderationService == null) {
            moderationService = new ModerationService(getUserAuth(), getHttpService());
            Seamless.LOG.debug("ModerationService initialized");
        }
        return moderationService;
    }

    public static PlayerStatsService getPlayerStatsService() {
        if (playerStatsService == null) {
            playerStatsService = new PlayerStatsService(getHttpService());
            Seamless.LOG.debug("PlayerStatsService initialized");
        }
        return playerStatsService;
    }

    public static HostController getHostController() {
        if (hostController == null) {
            // Pulls the host manager, session manager, HTTP service and session tracker through
            // their getters, creating any that don't exist yet; the session manager and tracker
            // are the same objects JoinController receives.
            hostController = new HostController(
                    getServerHostManager(),
                    getSessionManager(),
                    getHttpService(),
                    getSessionTrackingService()
            );
            Seamless.LOG.debug("HostController initialized");
        }
        return hostController;
    }

    public static JoinController getJoinController() {
        if (joinController == null) {
            joinController = new JoinController(getSessionManager(), getSessionTrackingService());
            Seamless.LOG.debug("JoinController initialized");
        }
        return joinController;
    }

    public static UserAuth getUserAuth() {
        if (userAuth == null) {
            // Only holds the HTTP service; the user's UUID and name stay unset until initialize is
            // called on it.
            userAuth = new UserAuth(getHttpService());
            Seamless.LOG.debug("UserAuth initialized");
        }
        return userAuth;
    }
}
