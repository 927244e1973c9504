package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.backend.BackendConfig;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.backend.OkHttpService;
import net.minecraft.class_310;
import standin.backend.BackendServer;

/**
 * The backend stand-in on free loopback ports, with backend.json pointing every URL of the mod and
 * the relay at it before any of the mod's code runs; players and waiting helpers for the backend
 * tests.
 */
final class BackendFixture {
    static BackendServer server;
    static File runDir;

    private BackendFixture() {}

    static void start() throws Exception {
        server = BackendServer.start(0, 0);
        runDir = Files.createTempDirectory("seamless-backend").toFile();
        File config = new File(runDir, "config/seamless");
        config.mkdirs();
        String url = "http://127.0.0.1:" + server.port();
        Files.writeString(new File(config, "backend.json").toPath(), "{\"backend_url\":\"" + url + "\",\"mojang_api_url\":\""
                + url + "\",\"public_ip_url\":\"" + url + "\",\"anon_key\":\"anon\",\"relay_host\":\"127.0.0.1\",\"relay_port\":\""
                + server.relayPort() + "\"}");
        BackendConfig.init(config);
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the named player the current client (the singleton), not yet in a world. */
    static class_310 client(String name) {
        return new class_310(runDir, name, uuid(name));
    }

    /** A player's own HTTP service, built as ClientManager builds its one. */
    static HttpService http() {
        return new OkHttpService(BackendConfig.getProjectId(), BackendConfig.getAnonKey());
    }

    /** Registers the current client's player through the given UserAuth, as SeamlessClient does. */
    static UserAuth register(UserAuth auth) throws Exception {
        call((done, error) -> auth.initialize(done, error));
        return auth;
    }

    static List<Map<String, Object>> sql(String sql, Object... args) {
        try {
            return server.query(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
        }
    }

    /** Runs a call taking (onSuccess, onError) and waits for onSuccess; onError fails. */
    static void call(BiConsumer<Runnable, Consumer<String>> call) throws Exception {
        result((Consumer<Object> done, Consumer<String> error) -> call.accept(() -> done.accept(""), error));
    }

    /** Runs a call taking (onResult, onError) and returns the result; onError fails. */
    static <T> T result(BiConsumer<Consumer<T>, Consumer<String>> call) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(future::complete, error -> future.completeExceptionally(new AssertionError("onError: " + error)));
        return future.get(20, TimeUnit.SECONDS);
    }
}
