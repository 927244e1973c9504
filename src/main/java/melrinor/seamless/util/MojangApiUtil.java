package melrinor.seamless.util;

import com.google.gson.JsonParser;
import melrinor.seamless.Seamless;
import melrinor.seamless.backend.BackendConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

/**
 * The current player's identity from the game session, and name to UUID lookups via the Mojang API.
 * The API base URL is BackendConfig.getMojangApiUrl().
 */
public final class MojangApiUtil {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private MojangApiUtil() {}

    /** UUID of the logged-in player, or null when no session is available. */
    public static UUID getCurrentPlayerUuid() {
        try {
            return class_310.method_1551().method_1548().method_44717();
        } catch (Exception e) {
            return null;
        }
    }

    /** Name of the logged-in player, or null when no session is available. */
    public static String getCurrentPlayerUsername() {
        try {
            return class_310.method_1551().method_1548().method_1676();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a player name to its account UUID. Completes with null when the name is unknown or
     * the lookup fails; never completes exceptionally.
     */
    public static CompletableFuture<UUID> getUuidFromUsername(String name) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(BackendConfig.getMojangApiUrl() + "/users/profiles/minecraft/" + JsonUtil.urlEncode(name)))
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() != 200) return null;
                        String id = JsonParser.parseString(response.body()).getAsJsonObject().get("id").getAsString().replace("-", "");
                        return new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16));
                    })
                    .exceptionally(e -> {
                        Seamless.LOG.debug("UUID lookup for '{}' failed: {}", name, e.toString());
                        return null;
                    });
        } catch (Exception e) {
            Seamless.LOG.debug("UUID lookup for '{}' failed: {}", name, e.toString());
            return CompletableFuture.completedFuture(null);
        }
    }
}
