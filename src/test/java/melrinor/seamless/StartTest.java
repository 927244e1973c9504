/*
 * Runs standin.Launcher in a separate JVM on this test's classpath, as Alice, with a fresh
 * temporary game directory and stderr merged into stdout. The test waits up to 60 seconds, then
 * requires exit code 0 and log lines showing that both mod entrypoints ran and the title screen
 * opened.
 */
package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The start: the launcher runs both entrypoints from fabric.mod.json and opens the title screen. */
class StartTest {
    @Test
    void launcherRunsBothEntrypointsAndOpensTitleScreen() throws Exception {
        File gameDir = Files.createTempDirectory("seamless-start").toFile();
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "standin.Launcher", "--username", "Alice", "--gameDir", gameDir.getPath())
                .redirectErrorStream(true)
                .start();
        // Closing stdin gives the launcher end of input on any read instead of leaving it waiting.
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("Ran main entrypoint melrinor.seamless.SeamlessFabric"), out);
        assertTrue(out.contains("Ran client entrypoint melrinor.seamless.client.SeamlessClient"), out);
        assertTrue(out.contains("Title screen open: Title Screen"), out);
    }
}
