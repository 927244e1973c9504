package melrinor.seamless.moderation;

import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.util.JsonUtil;

import java.util.UUID;
import java.util.function.Consumer;

public class ModerationService {

    private final UserAuth userAuth;

    private final HttpService httpService;

    public ModerationService(UserAuth userAuth, HttpService httpService) {
        this.userAuth = userAuth;
        this.httpService = httpService;
    }

    /**
     * Report a user
     * 
     * @param reportedUuid   The UUID of the user being reported
     * @param reason         The reason for the report
     * @param onSuccess      Callback on success
     * @param onError        Callback on failure
     */
    public void reportUser(UUID reportedUuid, String reason, Runnable onSuccess, Consumer<String> onError) {
        if (httpService == null || userAuth == null) {
            if (onError != null) onError.accept("Offline");
            return;
        }

        // Validate UUID
        UUID myUuid = userAuth.getUserUuid();
        if (myUuid == null || myUuid.equals(reportedUuid)) {
            if (onError != null) onError.accept("Invalid");
            return;
        }

        String safeReason = reason != null ? JsonUtil.escape(reason) : "";
        String jsonBody = String.format(
                "{\"reporter_uuid\":\"%s\",\"reported_uuid\":\"%s\",\"reason\":\"%s\"}",
                myUuid, reportedUuid, safeReason);

        httpService.post("reports", jsonBody, (res) -> {
            if (onSuccess != null)
                onSuccess.run();
        }, (err) -> {
            if (onError != null)
                onError.accept(err);
        });
    }

    /**
     * Block a user
     * 
     * @param uuid      The UUID of the user to block
     * @param onSuccess Callback on success
     * @param onError   Callback on failure
     */
    public void blockUser(UUID uuid, Runnable onSuccess, Consumer<String> onError) {
        if (httpService == null || userAuth == null) {
            if (onError != null) onError.accept("Offline");
            return;
        }

        // Validate UUID
        UUID myUuid = userAuth.getUserUuid();
        if (myUuid == null || myUuid.equals(uuid)) {
            if (onError != null) onError.accept("Invalid");
            return;
        }

        String jsonBody = String.format(
                "{\"uuid\":\"%s\",\"blocked_uuid\":\"%s\"}",
                myUuid, uuid);

        httpService.post("blocked_users", jsonBody, (res) -> {
            if (onSuccess != null)
                onSuccess.run();
        }, (err) -> {
            if (onError != null)
                onError.accept(err);
        });
    }

    /**
     * Unblock a user
     * 
     * @param uuid      The UUID of the user to unblock
     * @param onSuccess Callback on success
     * @param onError   Callback on failure
     */
    public void unblockUser(UUID uuid, Runnable onSuccess, Consumer<String> onError) {
        if (httpService == null || userAuth == null) {
            if (onSuccess != null) onSuccess.run(); // Nothing to unblock effectively
            return;
        }

        UUID myUid = userAuth.getUserUuid();

        // Without a user UUID nothing can be deleted on the server,
        // so treat it as "success" locally.
        if (myUid == null) {
            if (onSuccess != null) onSuccess.run();
            return;
        }

        String endpoint = "blocked_users?uuid=eq." + myUid + "&blocked_uuid=eq." + uuid;

        httpService.delete(endpoint, (res) -> {
            if (onSuccess != null)
                onSuccess.run();
        }, (err) -> {
            if (onError != null)
                onError.accept(err);
        });
    }
}
