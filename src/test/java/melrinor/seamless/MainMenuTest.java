/*
 * Tests the Seamless main menu, which opens over the title screen in these games, together with
 * the screens reached only from it. Before each test a game is launched and the test waits for the
 * menu's Support label, then checks that the menu is the current screen. The tests go through
 * every menu button, the settings save and the timeout rules, and the support screen's answers and
 * link confirmations. The game is closed after each test, so every test starts a new process with
 * a fresh directory.
 */
package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Seamless main menu, opened through its factory by a test mod, and the screens only it opens. */
class MainMenuTest {
    @TempDir
    Path dir;
    GameProcess game;

    @BeforeEach
    void start() throws Exception {
        game = GameProcess.launcher(dir, "Alice", null, true);
        // Waiting for the Support label means the menu has been drawn before its screen is
        // checked.
        game.run("wait Support");
        assertTrue(game.text("screen").startsWith("SCREEN SeamlessMainMenuScreen: Seamless"));
    }

    @AfterEach
    void stop() {
        // Runs even when a test fails, so no game process outlives its test.
        game.close();
    }

    @Test
    void eachButtonOpensItsScreenAndBackReturnsToTheTitleScreen() throws Exception {
        Map<String, String> screens = Map.of("Friends", "FriendsScreen", "Messages", "MessagesScreen", "Server", "HostScreen",
                "Join", "JoinScreen", "Settings", "SettingsScreen", "Support", "SupportScreen");
        // Map.of fixes no order, so each button must work whichever ran before it; escape returns
        // to the menu each time.
        for (Map.Entry<String, String> button : screens.entrySet()) {
            game.run("click " + button.getKey());
            assertTrue(game.text("screen").startsWith("SCREEN " + button.getValue() + ":"), button.getKey());
            game.run("key escape");
        }
        // Back returns to the screen the menu was opened over, which here is the title screen.
        game.run("click Back");
        assertTrue(game.text("screen").startsWith("SCREEN class_442: Title Screen"));
    }

    @Test
    void settingsSaveKeepsTheValuesForTheNextOpen() throws Exception {
        game.run("click Settings");
        game.run("click Connection timeout (seconds)");
        game.run("type 30");
        // Theme: Dark toggles to Light, so the saved dark_mode is false.
        game.run("click Theme: Dark");
        game.run("click Save");
        assertTrue(game.text("wait Settings saved").startsWith("FOUND"));
        game.run("click Back");
        game.run("click Settings");
        String screen = game.text("screen");
        // Reopening shows the saved values: timeout 30, the Light theme and notifications still
        // On; the file holds exactly those three keys in this order.
        assertTrue(screen.contains("text=30") && screen.contains("WIDGET Theme: Light |") && screen.contains("WIDGET Notifications: On |"), screen);
        assertEquals("{\"timeout\":30,\"dark_mode\":false,\"notifications\":true}",
                Files.readString(dir.resolve("Alice/config/seamless/settings.json")));
    }

    @Test
    void settingsTimeoutTakesDigitsOnlyAndEmptyOrZeroIsAnErrorNotSaved() throws Exception {
        game.run("click Settings");
        // With the timeout field left empty, Save must show the error.
        game.run("click Save");
        assertTrue(game.text("wait Timeout must be a positive number!").startsWith("FOUND"));
        game.run("click Connection timeout (seconds)");
        // Typing -0x keeps only the digit, leaving 0, which Save rejects like an empty field, so
        // no settings file is written.
        game.run("type -0x");
        assertTrue(game.text("screen").contains("text=0\n"));
        game.run("click Save");
        assertFalse(Files.exists(dir.resolve("Alice/config/seamless/settings.json")), "nothing saved for 0");
    }

    @Test
    void supportShowsAnAnswerAndOpensLinksOnlyAfterYes() throws Exception {
        game.run("click Support");
        // Answers stay hidden until their question is clicked; the v before the question marks it
        // as open.
        assertFalse(game.text("screen").contains("Server-Menue -> Server starten."));
        game.run("click Wie hoste ich?");
        String faq = game.text("screen");
        assertTrue(faq.contains(" v Wie hoste ich?\n") && faq.contains(" Server-Menue -> Server starten.\n"), faq);

        Map<String, String> links = Map.of("Report a Bug", "https://project-home.example/wiki",
                "Wiki", "https://project-home.example/wiki", "Website", "https://project-home.example");
        // Each link opens a confirmation screen showing its address; No goes back to support
        // without opening it, and only Yes logs Opening link followed by the address.
        for (Map.Entry<String, String> link : links.entrySet()) {
            game.run("click " + link.getKey());
            String confirm = game.text("screen");
            assertTrue(confirm.startsWith("SCREEN class_407") && confirm.contains(" " + link.getValue() + "\n"), confirm);
            assertFalse(game.text("click No").contains("Opening link"));
            assertTrue(game.text("screen").startsWith("SCREEN SupportScreen"));
            game.run("click " + link.getKey());
            assertTrue(game.text("click Yes").contains("Opening link: " + link.getValue() + "\n"));
            assertTrue(game.text("screen").startsWith("SCREEN SupportScreen"));
        }
    }
}
