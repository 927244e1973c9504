package melrinor.seamless.util;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.BackendConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Looks up this machine's public IPv4 address from a plain-text echo service at
 * BackendConfig.getPublicIpUrl().
 */
public final class PublicIpFetcher {

    private PublicIpFetcher() {}

    /**
     * Blocks up to about timeoutMs; returns the address, or null when the lookup fails or the
     * answer is not an IPv4 address.
     */
    public static String fetchBlocking(int timeoutMs) {
        String url = BackendConfig.getPublicIpUrl();
        Duration timeout = Duration.ofMillis(timeoutMs);
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build()) {
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(url.trim())).timeout(timeout).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            String body = response.body().trim();
            if (response.statusCode() / 100 == 2 && body.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
                return body;
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Public IP lookup failed: {}", e.toString());
        }
        return null;
    }
}
