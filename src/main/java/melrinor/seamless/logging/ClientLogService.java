/*
 * Reports client events such as join results, timeouts, NAT failures and crashes to a backend
 * client_logs resource, attaching the game, mod, OS and Java versions. Each call is
 * fire-and-forget and returns nothing. Null or blank input is dropped silently, and failures are
 * only logged at debug level.
 */
package melrinor.seamless.logging;

import melrinor.seamless.Seamless;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.util.JsonUtil;
import melrinor.seamless.util.VersionUtil;

import java.util.UUID;

public class ClientLogService {

    public static final String EVENT_JOIN_SUCCESS = "join_success";
    public static final String EVENT_JOIN_FAILED = "join_failed";
    public static final String EVENT_CONNECTION_TIMEOUT = "connection_timeout";
    public static final String EVENT_NAT_FAIL = "nat_fail";
    public static final String EVENT_CRASH_DETECTED = "crash_detected";

    private final HttpService httpService;

    public ClientLogService(HttpService httpService) {
        this.httpService = httpService;
    }


    public void logEvent(UUID uuid, String eventType) {
        if (httpService == null || uuid == null || eventType == null || eventType.isBlank()) {
            return;
        }
        // The JSON is built by hand. Every text value except the UUID goes through
        // JsonUtil.escape, so quotes inside a value cannot break the body.
        String body = String.format(
            "{\"uuid\":\"%s\",\"event_type\":\"%s\",\"mc_version\":\"%s\",\"mod_version\":\"%s\",\"os\":\"%s\",\"java_version\":\"%s\"}",
            uuid,
            JsonUtil.escape(eventType),
            JsonUtil.escape(VersionUtil.getMcVersion()),
            JsonUtil.escape(VersionUtil.getModVersion()),
            JsonUtil.escape(VersionUtil.getOs()),
            JsonUtil.escape(VersionUtil.getJavaVersion())
        );

        httpService.post("client_logs", body,
            r -> {},
            err -> Seamless.LOG.debug("client_log failed: {}", err)
        );
    }
}
