/*
 * Drives one launcher game per test through its console and checks the Seamless buttons on the
 * title and pause screens, the hosting status box in the HUD, toasts, the presence updates every
 * 300 ticks, and which widgets take input. run sends a command and returns the answer as lines,
 * and text returns it as one string. Each test owns its process through try-with-resources, and
 * the game's player files live under the per-test directory. A file written there before launch,
 * as in the code-history test, is already present when the Join screen opens. startHosting is
 * shared by two tests and must follow the world command, because it ticks once to register the
 * player before opening the host screen.
 */
package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod in the stand-in game, used through the console as a person would. */
class GameTest {
    /**
     * JUnit gives each test method a fresh directory, so no config or code history carries from
     * one test into the next.
     */
    @TempDir
    Path dir;

    @Test
    void titleScreenHasTheButtonsAndServerAsksForAWorldFirst() throws Exception {
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            String title = game.text("screen");
            // All three Seamless buttons must appear in one screen dump, and the dump goes into
            // the failure message.
            assertTrue(title.contains("WIDGET Friends |") && title.contains("WIDGET Server |") && title.contains("WIDGET Join |"), title);
            // Outside a world the Server button opens a notice instead of the host screen, and
            // Back from it must land on the title screen again.
            game.run("click Server");
            assertTrue(game.text("screen").contains("You must enter a world first"));
            game.run("click Back");
            assertTrue(game.text("screen").startsWith("SCREEN class_442: Title Screen"));
        }
    }

    @Test
    void pauseMenuHasTheButtonsAndServerOpensTheHostScreen() throws Exception {
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            game.run("world");
            game.run("key escape");
            String pause = game.text("screen");
            // Escape in a world opens class_433, the pause screen, and the same three buttons must
            // appear there as well.
            assertTrue(pause.startsWith("SCREEN class_433") && pause.contains("WIDGET Friends |")
                    && pause.contains("WIDGET Server |") && pause.contains("WIDGET Join |"), pause);
            game.run("click Server");
            assertTrue(game.text("screen").startsWith("SCREEN HostScreen: Server"));
        }
    }

    @Test
    void hudShowsTheStatusBoxOnlyWhileHosting() throws Exception {
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            game.run("world");
            game.run("tick");
            // Drawn once without hosting first: the overlay must still show once hosting starts.
            assertEquals(List.of("HUD", "FILLS 0"), game.run("hud"));
            startHosting(game);
            // Two escapes close the host screen and then the pause menu, so the HUD is drawn over
            // the world again.
            game.run("key escape");
            game.run("key escape");
            game.run("tick 300"); // a Discord update without Discord running
            String hud = game.text("hud");
            // The status box must show the six-character uppercase hex code, and Spieler: 1/8
            // counts only the host.
            assertTrue(hud.contains("Status: Online") && hud.contains("Spieler: 1/8")
                    && hud.matches("(?s).*TEXT \\d+ \\d+ Code: [0-9A-F]{6}\n.*"), hud);
        }
    }

    @Test
    void listRowsTakeTheGamesClick() throws Exception {
        // The history file is written before launch so the Join screen already lists a row with
        // code AB12CD.
        Path config = Files.createDirectories(dir.resolve("Alice/config/seamless"));
        Files.writeString(config.resolve("seamless_code_history.json"), "[{\"code\":\"AB12CD\",\"timestamp\":0}]");
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            game.run("click Join");
            // A click answered with taken reached a widget, and the row must then copy its code
            // into the invite field.
            assertTrue(game.text("click AB12CD").endsWith("taken"));
            assertTrue(game.text("screen").contains("text=AB12CD"));
        }
    }

    @Test
    void toastsShowOnTheScreenAndInTheHud() throws Exception {
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            game.run("world");
            game.run("key escape");
            // The first Join opens the join screen, and the second presses its Join button with
            // the field still blank.
            game.run("click Join");
            game.run("click Join");
            assertTrue(game.text("screen").contains("Please enter a code!"));
            // The toast outlives its screen: after both escapes it is still drawn in the HUD.
            game.run("key escape");
            game.run("key escape");
            assertTrue(game.text("hud").contains("Please enter a code!"));
        }
    }

    @Test
    void discordGetsTheStateEvery300Ticks() throws Exception {
        // The listener must report listening before the game starts, so the game's startup
        // handshake has a process to reach.
        try (GameProcess discord = new GameProcess(dir, "standin.DiscordStandIn")) {
            discord.expect("listening");
            try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
                discord.expect("HANDSHAKE");
                // tick 300 runs one update period, and each expect waits for the payload carrying
                // the state reached by then.
                game.run("tick 300");
                discord.expect("\"state\":\"In Menu\"");
                game.run("world");
                game.run("tick 300");
                discord.expect("\"state\":\"In World\"");
                startHosting(game);
                game.run("tick 300");
                // While hosting, the payload also carries a party of size 1 out of 8.
                assertTrue(discord.expect("Hosting a world").contains("\"party\":{\"size\":[1,8]}"));
            }
        }
    }

    @Test
    void onlyVisibleActiveWidgetsTakeInputAndFieldsKeepTheirRules() throws Exception {
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            game.run("world");
            game.run("key escape");
            game.run("click Server");
            // Not hosting: the mode button is inactive and the copy button hidden.
            assertTrue(game.text("click Mode: Survival").endsWith("ignored"));
            assertTrue(game.text("click Copy Code").endsWith("ignored"));
            assertEquals(List.of("CLIPBOARD "), game.run("clip"));

            game.run("key escape");
            game.run("click Join");
            // Tab and enter reach the Join action from the keyboard and must give the same
            // blank-code toast as a click.
            game.run("key tab");
            game.run("key enter");
            assertTrue(game.text("screen").contains("Please enter a code!"));
            game.run("click Invite Code");
            // The field keeps only letters and digits, leaves their case as typed and stops at six
            // characters, so ab-1_c2d3e4 becomes ab1c2d and backspace leaves ab1c2.
            game.run("type ab-1_c2d3e4");
            game.run("key backspace");
            assertTrue(game.text("screen").contains("focused text=ab1c2"));
        }
    }

    /** Pause menu, Server, Start Server, until the server is running. */
    private static void startHosting(GameProcess game) throws InterruptedException {
        game.run("tick"); // the player is registered on a tick in a world
        game.run("key escape");
        game.run("click Server");
        game.run("click Start Server");
        // wait answers with a line starting with FOUND once the text is drawn, so this blocks
        // until the start toast shows.
        assertTrue(game.text("wait Server is running!").startsWith("FOUND"));
    }
}
