/*
 * Checks the pause screen's buttons by building a CustomPauseScreen directly and driving it
 * through the client object. The helpers share one flow: open installs the screen with method_1507
 * and returns what field_1755 then holds; draw renders it into a fresh class_332 that records
 * drawn texts and missing textures; click finds a widget by its label and presses at its centre.
 * One test walks every button and checks where each leads and that it returns to the same pause
 * instance. The other checks that Open to LAN refuses the click without a world or after
 * method_3763.
 */
package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melrinor.seamless.client.gui.CustomPauseScreen;
import net.minecraft.class_11909;
import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_442;

/** The custom pause screen, which nothing opens: made through its constructor on the stand-in client. */
class CustomPauseScreenTest {
    /**
     * Each test gets its own directory for the client's files.
     */
    @TempDir
    Path dir;

    @Test
    void eachButtonActs() {
        class_310 client = new class_310(dir.toFile(), "Alice", UUID.randomUUID());
        // A world is entered first, so the Open to LAN button takes a click in the loop below.
        client.enterWorld("World");
        class_437 pause = open(client);
        List<String> texts = draw(client).texts.stream().map(class_332.TextEntry::text).toList();
        assertTrue(texts.containsAll(List.of("Back to Game", "Advancements", "Statistics", "Give Feedback", "Report Bugs",
                "Options...", "Open to LAN", "Save and Quit to Title", "Invite", "Social", "Wardrobe", "Pictures", "Settings")), texts.toString());
        assertEquals(List.of(), draw(client).missingTextures);

        // Each of these opens its screen, which closes back to the pause screen.
        Map<String, String> titles = Map.of("Advancements", "Advancements", "Statistics", "Statistics", "Options...", "Options",
                "Open to LAN", "Open to LAN", "Social", "Social Interactions", "Wardrobe", "Wardrobe", "Pictures", "Pictures", "Settings", "Settings");
        // Map.of has no fixed iteration order, so each entry must start and end on the pause
        // screen, whichever runs first.
        for (Map.Entry<String, String> button : titles.entrySet()) {
            assertTrue(click(client, button.getKey()), button.getKey());
            assertEquals(button.getValue(), client.field_1755.method_25440().getString());
            client.field_1755.method_25419();
            // assertSame requires the original pause instance to come back, not an equal new one.
            assertSame(pause, client.field_1755, button.getKey());
        }
        // A placeholder is a SimpleScreen: its text, and Back to the pause screen.
        click(client, "Invite");
        assertTrue(draw(client).texts.stream().anyMatch(t -> t.text().equals("Placeholder: Invite")));
        click(client, "Back");
        assertSame(pause, client.field_1755);

        // Each string joins a button label and its link with a space. The part before " http" is
        // the label to click, and the part from "http" on is the text the confirm screen must
        // show.
        for (String link : List.of("Give Feedback https://feedback.minecraft.net/", "Report Bugs https://bugs.mojang.com/browse/MC")) {
            click(client, link.substring(0, link.indexOf(" http")));
            assertInstanceOf(class_407.class, client.field_1755);
            assertTrue(draw(client).texts.stream().anyMatch(t -> t.text().equals(link.substring(link.indexOf("http")))), link);
            // Declining the link returns to the pause screen without opening anything.
            click(client, "No");
            assertSame(pause, client.field_1755);
        }

        click(client, "Back to Game");
        assertNull(client.field_1755);
        // Back to Game left no screen open, so the pause screen is opened again before quitting.
        open(client);
        click(client, "Save and Quit to Title");
        assertInstanceOf(class_442.class, client.field_1755);
        // Save and Quit must also clear integratedServer, not only switch screens.
        assertNull(client.integratedServer);
    }

    @Test
    void openToLanOnlyForAnUnpublishedSingleplayerWorld() {
        class_310 client = new class_310(dir.toFile(), "Alice", UUID.randomUUID());
        open(client);
        // A false return means the screen did not take the click, so the button is inactive while
        // no world is loaded.
        assertFalse(click(client, "Open to LAN"), "no world");
        client.enterWorld("World");
        client.integratedServer.method_3763(class_1934.field_9215, false, 0);
        open(client);
        assertFalse(click(client, "Open to LAN"), "already published");
        client.method_72099();
    }

    private static class_437 open(class_310 client) {
        client.method_1507(new CustomPauseScreen(null, true));
        return client.field_1755;
    }

    private static class_332 draw(class_310 client) {
        class_332 context = new class_332();
        client.field_1755.method_25394(context, 0, 0, 0);
        return context;
    }

    /** Clicks the middle of the widget with that label, as the mouse would; false if the screen did not take it. */
    private static boolean click(class_310 client, String label) {
        for (class_364 child : client.field_1755.children()) {
            if (child instanceof class_339 w && w.method_25369().getString().equals(label)) {
                // The press lands at x plus half the width and y plus half the height. For
                // example, a widget at 100, 50 sized 200 by 20 is pressed at 200, 60.
                return client.field_1755.method_25402(new class_11909(w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2, 0), false);
            }
        }
        // A missing label fails the test outright, so it is never mistaken for a click the screen
        // refused.
        throw new AssertionError("no widget " + label);
    }
}
