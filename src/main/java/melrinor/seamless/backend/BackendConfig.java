package melrinor.seamless.backend;

import melrinor.seamless.Seamless;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Single source of truth for Supabase, relay, Mojang API and public IP service configuration.
 * <p>
 * Priority: (1) environment variables, (2) config/seamless/backend.json, (3) defaults below.
 */
public final class BackendConfig {

    private static final String DEFAULT_PROJECT_ID = "YOUR_SUPABASE_PROJECT_ID";
    private static final String DEFAULT_ANON_KEY   = "YOUR_SUPABASE_ANON_KEY";
    private static final String DEFAULT_MOJANG_API_URL = "https://api.mojang.com";
    private static final String DEFAULT_PUBLIC_IP_URL  = "https://api.ipify.org";


    private static final String ENV_PROJECT_ID = "SEAMLESS_SUPABASE_PROJECT_ID";
    private static final String ENV_ANON_KEY   = "SEAMLESS_SUPABASE_ANON_KEY";
    private static final String ENV_RELAY_HOST = "SEAMLESS_RELAY_HOST";
    private static final String ENV_RELAY_PORT = "SEAMLESS_RELAY_PORT";
    private static final String ENV_BACKEND_URL = "SEAMLESS_BACKEND_URL";
    private static final String ENV_MOJANG_API_URL = "SEAMLESS_MOJANG_API_URL";
    private static final String ENV_PUBLIC_IP_URL = "SEAMLESS_PUBLIC_IP_URL";

    private static final String CONFIG_FILE_NAME = "backend.json";

    private static File configDir;

    private static volatile boolean loaded;
    private static String  projectId = "";
    private static String  anonKey   = "";
    private static String  relayHost = "";
    private static int     relayPort = 40000;
    private static String  backendUrl = "";
    private static String  mojangApiUrl = "";
    private static String  publicIpUrl = "";

    private BackendConfig() {}

    /**
     * Set the config directory; the configuration is reloaded on next access.
     */
    public static synchronized void init(File configDirectory) {
        configDir = configDirectory != null ? configDirectory : new File("config/seamless");
        loaded = false;
    }

    /**
     * Ensure config is loaded. Safe to call multiple times.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (BackendConfig.class) {
            if (loaded) return;
            loadFromFileOrEnv();
            loaded = true;
            if ((projectId == null || projectId.isBlank()) && (anonKey == null || anonKey.isBlank())) {
                Seamless.LOG.warn("Backend not configured. Set config/seamless/backend.json or env SEAMLESS_SUPABASE_* / SEAMLESS_RELAY_*.");
            }
        }
    }

    private static void loadFromFileOrEnv() {
        if (configDir == null) {
            configDir = new File("config/seamless");
        }

        Path configFile = configDir.toPath().resolve(CONFIG_FILE_NAME);
        if (Files.isRegularFile(configFile)) {
            try {
                String json = Files.readString(configFile, StandardCharsets.UTF_8);
                parseJson(json);
            } catch (IOException e) {
                Seamless.LOG.warn("Could not read backend config from {}: {}", configFile, e.getMessage());
            }
        }

        applyEnvOverrides();

        applyFallbacks();
    }

    /**
     * Fill in any empty values from the built-in defaults.
     */
    private static void applyFallbacks() {
        if (projectId == null || projectId.isBlank()) {
            projectId = DEFAULT_PROJECT_ID != null ? DEFAULT_PROJECT_ID : "";
        }
        if (anonKey == null || anonKey.isBlank()) {
            anonKey = DEFAULT_ANON_KEY != null ? DEFAULT_ANON_KEY : "";
        }
        // relay_host has no default and stays "" unless configured
    }

    private static void parseJson(String json) {
        try {
            int idx;
            if ((idx = json.indexOf("\"project_id\"")) >= 0) {
                projectId = extractQuotedValue(json, idx);
            }
            if ((idx = json.indexOf("\"anon_key\"")) >= 0) {
                anonKey = extractQuotedValue(json, idx);
            }
            if ((idx = json.indexOf("\"relay_host\"")) >= 0) {
                relayHost = extractQuotedValue(json, idx);
            }
            if ((idx = json.indexOf("\"backend_url\"")) >= 0) {
                backendUrl = extractQuotedValue(json, idx);
            }
            if ((idx = json.indexOf("\"mojang_api_url\"")) >= 0) {
                mojangApiUrl = extractQuotedValue(json, idx);
            }
            if ((idx = json.indexOf("\"public_ip_url\"")) >= 0) {
                publicIpUrl = extractQuotedValue(json, idx);
            }
            if ((idx = json.indexOf("\"relay_port\"")) >= 0) {
                // A quoted string or a plain JSON number (up to the next comma, brace or space).
                String portStr = json.substring(json.indexOf(':', idx) + 1).trim();
                portStr = portStr.startsWith("\"") ? extractQuotedValue(json, idx) : portStr.split("[,}\\s]", 2)[0];
                if (!portStr.isEmpty()) {
                    try {
                        relayPort = Integer.parseInt(portStr);
                    } catch (NumberFormatException e) {
                        Seamless.LOG.warn("Invalid relay_port in backend config: {}", portStr);
                    }
                }
            }
        } catch (Exception e) {
            Seamless.LOG.warn("Failed to parse backend config JSON: {}", e.getMessage());
        }
    }

    private static String extractQuotedValue(String json, int keyStart) {
        int colon = json.indexOf(':', keyStart);
        if (colon < 0) return "";
        int quote = json.indexOf('"', colon);
        if (quote < 0) return "";
        int end = json.indexOf('"', quote + 1);
        if (end < 0) return "";
        return json.substring(quote + 1, end).trim();
    }

    private static void applyEnvOverrides() {
        String env;
        if ((env = System.getenv(ENV_PROJECT_ID)) != null && !env.isBlank()) {
            projectId = env.trim();
        }
        if ((env = System.getenv(ENV_ANON_KEY)) != null && !env.isBlank()) {
            anonKey = env.trim();
        }
        if ((env = System.getenv(ENV_RELAY_HOST)) != null) {
            relayHost = env.trim();
        }
        if ((env = System.getenv(ENV_RELAY_PORT)) != null && !env.isBlank()) {
            try {
                relayPort = Integer.parseInt(env.trim());
            } catch (NumberFormatException ignored) {}
        }
        if ((env = System.getenv(ENV_BACKEND_URL)) != null && !env.isBlank()) {
            backendUrl = env.trim();
        }
        if ((env = System.getenv(ENV_MOJANG_API_URL)) != null && !env.isBlank()) {
            mojangApiUrl = env.trim();
        }
        if ((env = System.getenv(ENV_PUBLIC_IP_URL)) != null && !env.isBlank()) {
            publicIpUrl = env.trim();
        }
        if (projectId == null) projectId = "";
        if (anonKey == null)    anonKey = "";
        if (relayHost == null)   relayHost = "";
    }

    /** Supabase project ID (the subdomain of the project's supabase.co URL). */
    public static String getProjectId() {
        ensureLoaded();
        return projectId;
    }

    /**
     * Base URL of the backend (REST and Realtime), without a trailing slash:
     * https://&lt;project_id&gt;.supabase.co unless backend_url / SEAMLESS_BACKEND_URL names another.
     */
    public static String getBackendUrl() {
        ensureLoaded();
        String url = backendUrl == null || backendUrl.isBlank() ? "https://" + projectId + ".supabase.co" : backendUrl;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Base URL of the Mojang profile API, without a trailing slash: https://api.mojang.com unless
     * mojang_api_url / SEAMLESS_MOJANG_API_URL names another.
     */
    public static String getMojangApiUrl() {
        ensureLoaded();
        String url = mojangApiUrl == null || mojangApiUrl.isBlank() ? DEFAULT_MOJANG_API_URL : mojangApiUrl;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * URL of the plain-text public IP echo service: https://api.ipify.org unless public_ip_url /
     * SEAMLESS_PUBLIC_IP_URL names another.
     */
    public static String getPublicIpUrl() {
        ensureLoaded();
        return publicIpUrl == null || publicIpUrl.isBlank() ? DEFAULT_PUBLIC_IP_URL : publicIpUrl;
    }

    /** Supabase anon key. */
    public static String getAnonKey() {
        ensureLoaded();
        return anonKey;
    }

    /** Optional relay host. Empty = do not use relay (Realtime only). */
    public static String getRelayHost() {
        ensureLoaded();
        return relayHost;
    }

    /** Relay port (default 40000). */
    public static int getRelayPort() {
        ensureLoaded();
        return relayPort;
    }

    /** True if a custom relay host is configured. */
    public static boolean useCustomRelay() {
        String host = getRelayHost();
        return host != null && !host.isBlank();
    }

    /**
     * True if backend credentials are set and the network layer can be initialized.
     */
    public static boolean isBackendConfigured() {
        ensureLoaded();
        return projectId != null && !projectId.isBlank() && anonKey != null && !anonKey.isBlank();
    }
}
