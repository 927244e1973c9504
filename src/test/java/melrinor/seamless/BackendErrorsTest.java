/*
 * Starts the backend fixture, makes Alice the current client and registers her, then drives two
 * failing calls. Each failure is caught in a CompletableFuture that onSuccess completes with
 * "success" and onError completes with its message.
 */
package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import melrinor.seamless.client.ClientManager;
import melrinor.seamless.messages.MessageManager;

/** A refused request and an unreachable backend both reach the caller's onError. */
class BackendErrorsTest {
    @Test
    void errorStatusAndUnreachableBackendReachOnError() throws Exception {
        BackendFixture.start();
        BackendFixture.client("Alice");
        BackendFixture.register(ClientManager.getUserAuth());
        MessageManager messages = ClientManager.getMessageManager();

        // Not a UUID: the backend refuses the filter with a 4xx.
        CompletableFuture<String> refused = new CompletableFuture<>();
        ClientManager.getHttpService().get("profiles?id=eq.nobody", body -> refused.complete("success"), refused::complete);
        assertTrue(refused.get(20, TimeUnit.SECONDS).startsWith("HTTP 400: {"), refused.get());

        // Closing the server leaves the configured port with nothing listening, so the message
        // send cannot reach the backend.
        BackendFixture.server.close();
        CompletableFuture<String> unreachable = new CompletableFuture<>();
        messages.sendMessage(UUID.randomUUID(), "Anyone?", () -> unreachable.complete("success"), unreachable::complete);
        // Any error text passes. Only the success marker or a 20 second timeout fails.
        assertNotEquals("success", unreachable.get(20, TimeUnit.SECONDS));
    }
}
