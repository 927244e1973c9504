package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in main class (the launcher, the Discord stand-in) run as a subprocess on the test's
 * class path, driven through standard input. XDG_RUNTIME_DIR is the test's directory, so no real
 * Discord socket is touched, and every backend URL points at a closed loopback port unless env
 * names other settings.
 */
final class GameProcess implements AutoCloseable {
    private final Process process;
    private final PrintStream in;
    private final BlockingQueue<String> out = new LinkedBlockingQueue<>();
    private final Path err;

    GameProcess(Path dir, String mainClass, String... args) throws IOException {
        this(dir, Map.of(), System.getProperty("java.class.path"), mainClass, List.of(args));
    }

    private GameProcess(Path dir, Map<String, String> env, String classPath, String mainClass, List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dstdout.encoding=UTF-8", "-cp", classPath, mainClass));
        command.addAll(args);
        err = dir.resolve(mainClass + "-" + System.nanoTime() + ".err");
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(err.toFile());
        String closed = "http://127.0.0.1:" + closedPort();
        builder.environment().put("XDG_RUNTIME_DIR", dir.toString());
        builder.environment().put("SEAMLESS_BACKEND_URL", closed);
        builder.environment().put("SEAMLESS_PUBLIC_IP_URL", closed);
        builder.environment().put("SEAMLESS_MOJANG_API_URL", closed);
        builder.environment().putAll(env);
        process = builder.start();
        in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) out.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The launcher for a player whose game directory is under dir. */
    static GameProcess launcher(Path dir, String name) throws IOException {
        return launcher(dir, name, Map.of());
    }

    /** The same, with these environment variables (the backend's settings) set. */
    static GameProcess launcher(Path dir, String name, Map<String, String> env) throws IOException {
        return launcher(dir, name, env, false);
    }

    /** The same against the backend at url (null: a closed port). */
    static GameProcess launcher(Path dir, String name, String url, boolean mainMenu) throws IOException {
        return launcher(dir, name, backend(url), mainMenu);
    }

    /**
     * With mainMenu, a test mod ({@link MainMenuOpener}) beside Seamless opens the Seamless main
     * menu through its factory.
     */
    private static GameProcess launcher(Path dir, String name, Map<String, String> env, boolean mainMenu) throws IOException {
        String classPath = System.getProperty("java.class.path");
        if (mainMenu) {
            Path mod = Files.createDirectories(dir.resolve("opener"));
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\":\"opener\",\"version\":\"1\",\"entrypoints\":{\"client\":[\""
                    + MainMenuOpener.class.getName() + "\"]}}");
            classPath += File.pathSeparator + mod;
        }
        return new GameProcess(dir, env, classPath, "standin.Launcher",
                List.of("--username", name, "--gameDir", dir.resolve(name).toString()));
    }

    /** The launcher in its NeoForge mode, with the backend at the given URL. */
    static GameProcess neoForge(Path dir, String name, String url) throws IOException {
        return new GameProcess(dir, backend(url), System.getProperty("java.class.path"), "standin.Launcher",
                List.of("--loader", "neoforge", "--username", name, "--gameDir", dir.resolve(name).toString()));
    }

    private static Map<String, String> backend(String url) {
        return url == null ? Map.of()
                : Map.of("SEAMLESS_BACKEND_URL", url, "SEAMLESS_PUBLIC_IP_URL", url, "SEAMLESS_MOJANG_API_URL", url);
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends console commands, one a line, and returns their answers without the END lines.
     * Commands sent together run with no tick between them.
     */
    List<String> run(String commands) throws InterruptedException {
        in.println(commands);
        List<String> lines = new ArrayList<>();
        for (long ends = commands.lines().count(); ends > 0; ) {
            String line = next();
            if (line.equals("END")) ends--;
            else lines.add(line);
        }
        return lines;
    }

    /** The answer to a command as one string, for contains checks. */
    String text(String command) throws InterruptedException {
        return String.join("\n", run(command));
    }

    /** What the process wrote to standard error so far (its log). */
    String log() throws IOException {
        return Files.readString(err);
    }

    /** Reads output until a line contains text and returns that line. */
    String expect(String text) throws InterruptedException {
        for (String line; ; ) {
            if ((line = next()).contains(text)) return line;
        }
    }

    private String next() throws InterruptedException {
        String line = out.poll(60, TimeUnit.SECONDS);
        assertNotNull(line, "no output within 60 s");
        return line;
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
