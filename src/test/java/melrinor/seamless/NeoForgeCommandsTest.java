/*
 * Launches games in the launcher's NeoForge mode and types client commands into chat. /seamless
 * must print a six-line help, and /host and /join must work only in a world and connect Bob by the
 * printed code. expect returns the output line containing the given text, which is how the code is
 * read from the /host output.
 */
package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge start and the client commands, typed in chat in the launcher's NeoForge mode. */
class NeoForgeCommandsTest {
    @TempDir
    Path dir;

    @Test
    void neoForgeConstructsTheModAndSeamlessPrintsItsHelp() throws Exception {
        try (GameProcess game = GameProcess.neoForge(dir, "Alice", null)) {
            // The mod line must name SeamlessNeoForge as the class that was constructed.
            assertEquals("Constructed mod melrinor.seamless.SeamlessNeoForge", game.expect("mod"));
            game.expect("Title screen open");
            List<String> help = game.run("chat /seamless");
            // Six lines, with the header at index 0 and the /join usage at index 4.
            assertEquals(6, help.size(), help.toString());
            assertTrue(help.get(0).contains("=== Seamless Mod ===") && help.get(4).contains("/join <code> §7- Tritt einem Server bei"), help.toString());
        }
    }

    @Test
    void hostStartsOnlyInAWorldAndPrintsTheCodeWhichBobJoinsBy() throws Exception {
        BackendFixture.start();
        String url = "http://127.0.0.1:" + BackendFixture.server.port();
        try (GameProcess alice = GameProcess.neoForge(dir, "Alice", url); GameProcess bob = GameProcess.neoForge(dir, "Bob", url)) {
            alice.expect("Title screen open");
            bob.expect("Title screen open");
            // /host prints these same two lines in or out of a world; outside one, the failure
            // arrives afterwards as its own line.
            List<String> starting = List.of("§a[Seamless] §7Server wird auf Port 25565 gestartet...", "§7Öffne das Server-Menü für mehr Optionen!");
            assertEquals(starting, alice.run("chat /host"));
            alice.expect("§c[Seamless] Minecraft client or player not available. Please be in a world first.");
            alice.run("world");
            assertEquals(starting, alice.run("chat /host"));
            // The code follows the line printed after the start, and a third /host prints it again
            // along with the already-running notice.
            String code = alice.expect("§7Code: §e").substring("§7Code: §e".length());
            assertEquals(List.of("§a[Seamless] §7Server läuft bereits!", "§7Code: §e" + code), alice.run("chat /host"));

            assertEquals(List.of("§a[Seamless] §7Versuche Server beizutreten: §e" + code, "§7Suche Server..."), bob.run("chat /join " + code));
            // Both games run on one machine, so the server is found on loopback at port 25565.
            bob.expect("§a[Seamless] §7Server gefunden: §e127.0.0.1:25565");
            assertEquals("FOUND Connected to 127.0.0.1:25565", bob.text("wait Connected to"));
            // Leaving and rejoining in the same run must find the server again.
            bob.run("leave\nchat /join " + code);
            bob.expect("§7Server gefunden");
            assertEquals("FOUND Connected to 127.0.0.1:25565", bob.text("wait Connected to"), "join again in the same run");
        }
    }
}
