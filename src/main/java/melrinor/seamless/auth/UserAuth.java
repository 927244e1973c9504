package melrinor.seamless.auth;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.util.JsonUtil;
import melrinor.seamless.util.MojangApiUtil;
import melrinor.seamless.util.VersionUtil;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Handles per-user identity via the Minecraft UUID.
 * Users are registered/updated in the profiles table using their
 * Minecraft UUID as the primary key. NO Supabase Auth is used.
 */
public class UserAuth {

    private final HttpService httpService;

    private final AtomicBoolean isRegistered = new AtomicBoolean(false);
    private final AtomicBoolean isRegistering = new AtomicBoolean(false);

    private UUID currentUserUuid;
    private String currentUserName;

    public UserAuth(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Initialize Seamless user identity from the Minecraft session,
     * then register/update it in the Supabase profiles table.
     *
     * @param onSuccess callback on successful registration
     * @param onError   callback on registration failure
     */
    public void initialize(Runnable onSuccess, Consumer<String> onError) {
        UUID uuid = MojangApiUtil.getCurrentPlayerUuid();
        String name = MojangApiUtil.getCurrentPlayerUsername();

        if (name == null || name.isEmpty()) {
            Seamless.LOG.warn("Could not get user UUID or name from Minecraft session. UUID: {}, Name: {}", uuid, name);
            if (onError != null) {
                onError.accept("Could not retrieve Minecraft session");
            }
            return;
        }

        if (uuid == null) {
            // Deterministic UUID from name as fallback for offline mode
            uuid = UUID.nameUUIDFromBytes(("seamless:" + name).getBytes());
            Seamless.LOG.warn("No UUID available, using deterministic UUID: {}", uuid);
        }

        this.currentUserUuid = uuid;
        this.currentUserName = name;

        registerUser(onSuccess, onError);
    }

    /**
     * Register or update user in the profiles table via Supabase REST API.
     * Uses upsert (POST with the on_conflict query parameter) so the UUID is unique per user.
     * This is a raw REST call — NOT Supabase Auth.
     */
    public void registerUser(Runnable onSuccess, Consumer<String> onError) {
        if (currentUserUuid == null || currentUserName == null) {
            onError.accept("User not initialized");
            return;
        }

        isRegistering.set(true);
        String now = Instant.now().toString();
        String mcVer = JsonUtil.escape(VersionUtil.getMcVersion());
        String modVer = JsonUtil.escape(VersionUtil.getModVersion());

        // Triple-quoted text block - no backslash escapes needed for " but %s for formatting
        String json = """
        {
            "id": "%s",
            "minecraft_username": "%s",
            "minecraft_uuid": "%s",
            "last_seen": "%s",
            "mc_version": "%s",
            "mod_version": "%s"
        }
        """.formatted(currentUserUuid, JsonUtil.escape(currentUserName), currentUserUuid, now, mcVer, modVer);

        // POST with upsert: on_conflict=id means if the UUID already exists,
        // update the existing row; otherwise insert a new one.
        httpService.post("/profiles?on_conflict=id", json,
                response -> {
                    Seamless.LOG.debug("Profile upserted successfully");
                    isRegistered.set(true);
                    isRegistering.set(false);
                    if (onSuccess != null) onSuccess.run();
                },
                error -> {
                    Seamless.LOG.error("Failed to register user: " + error);
                    isRegistering.set(false);
                    if (onError != null) onError.accept(error);
                });
    }

    /**
     * Update user profile with current version info and last seen.
     */
    public void updateUser() {
        if (currentUserUuid == null || currentUserName == null) {
            return;
        }

        // Refresh username in case it changed
        String newName = MojangApiUtil.getCurrentPlayerUsername();
        if (newName != null && !newName.isEmpty() && !newName.equals(currentUserName)) {
            Seamless.LOG.debug("User name changed: {} -> {}", currentUserName, newName);
            currentUserName = newName;
        }

        // Also update last_seen on every call
        registerUser(null, null); // reuse the registration logic to upsert
    }

    /**
     * Currently a no-op.
     */
    public void updateLastSeen() {
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    public UUID getUserUuid() {
        return currentUserUuid;
    }

    public String getUserName() {
        return currentUserName;
    }

    public boolean isRegistered() {
        return isRegistered.get();
    }

    public boolean isRegistering() {
        return isRegistering.get();
    }
}
