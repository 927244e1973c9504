/*
 * Tests the friends screen by launching the game as a subprocess and driving it with console
 * commands. Two tests seed the backend fixture with SQL and point the game at its port, and two
 * write Alice's friends.json before launch. The add helper opens the Add dialog, types a name and
 * presses the dialog's own button by coordinates. It then waits for the message the game shows, so
 * tests can read the screen text as well as backend rows.
 */
package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The friends screen in the game, against the backend stand-in where it needs one. */
class FriendsScreenTest {
    /** The middle of the add dialog's own Add button (the dialog is centred on the 854x480 window). */
    private static final String DIALOG_ADD = "click 427 259";

    /**
     * Each game directory is dir plus the player's name, which is where friends() writes Alice's
     * file.
     */
    @TempDir
    Path dir;

    @Test
    void refreshAddAndRemoveAgainstTheBackend() throws Exception {
        BackendFixture.start();
        sql("insert into profiles (id, minecraft_username) values (?, 'Bob'), (?, 'Carol'), (?, 'Dave')", uuid("Bob"), uuid("Carol"), uuid("Dave"));
        // Only Bob is Alice's friend at launch. Carol and Dave have profiles but no friend rows
        // yet.
        sql("insert into friends (user_id, friend_id) values (?, ?)", uuid("Alice"), uuid("Bob"));
        try (GameProcess game = GameProcess.launcher(dir, "Alice", "http://127.0.0.1:" + BackendFixture.server.port(), false)) {
            game.run("world");
            game.run("tick"); // registers, then syncs the friends
            game.run("key escape");
            game.run("click Friends");
            assertTrue(game.text("wait Bob").startsWith("FOUND"));

            // Carol's row is written straight to the database, so she can appear only if Refresh
            // reads the backend again.
            sql("insert into friends (user_id, friend_id) values (?, ?)", uuid("Alice"), uuid("Carol"));
            game.run("click Refresh");
            assertTrue(game.text("wait Carol").startsWith("FOUND"));

            add(game, "Dave", "Added Dave as a friend");
            String pair = "select * from friends where user_id = ? and friend_id = ?";
            // The backend write is asynchronous, so the row is polled for up to 20 seconds.
            await("Dave's row", () -> sql(pair, uuid("Alice"), uuid("Dave")).size() == 1);
            // The leading space and newline match a whole list entry, not the "Added Dave as a
            // friend" message.
            assertTrue(game.text("screen").contains(" Dave\n"));

            game.run("click Dave");
            game.run("click Remove");
            // The list drops Dave at once, while the row deletion is awaited separately.
            assertFalse(game.text("screen").contains(" Dave\n"));
            await("Dave's row removed", () -> sql(pair, uuid("Alice"), uuid("Dave")).isEmpty());
        }
    }

    @Test
    void listShowsOnlineAndOfflineAndJoinOpensTheJoinScreenOnlyForAnOnlineFriend() throws Exception {
        friends("{\"uuid\":\"" + uuid("Bob") + "\",\"name\":\"Bob\",\"online\":true},{\"uuid\":\"" + uuid("Carol") + "\",\"name\":\"Carol\",\"online\":false}");
        // No backend URL is given, so every backend call goes to a closed port and the list comes
        // only from friends.json.
        try (GameProcess game = GameProcess.launcher(dir, "Alice")) {
            game.run("click Friends");
            game.run("wait Carol");
            String screen = game.text("screen");
            // Bob's line must be followed by Online and Carol's by Offline, in that order.
            assertTrue(screen.matches("(?s).* Bob\nTEXT \\d+ \\d+ Online\n.* Carol\nTEXT \\d+ \\d+ Offline\n.*"), screen);

            // Join must do nothing with no friend selected or with an offline friend. Only Bob,
            // who is online, opens the join screen.
            game.run("click Join");
            assertTrue(game.text("screen").startsWith("SCREEN FriendsScreen"), "no friend selected");
            game.run("click Carol");
            game.run("click Join");
            assertTrue(game.text("screen").startsWith("SCREEN FriendsScreen"), "Carol is offline");
            game.run("click Bob");
            game.run("click Join");
            assertTrue(game.text("screen").startsWith("SCREEN JoinScreen"));
        }
    }

    @Test
    void addDialogAnswersBlankUnknownAndExistingNames() throws Exception {
        BackendFixture.start();
        sql("insert into profiles (id, minecraft_username) values (?, 'Bob')", uuid("Bob"));
        // Bob has both a profile and a saved entry, so his name resolves and is already a friend.
        friends("{\"uuid\":\"" + uuid("Bob") + "\",\"name\":\"Bob\"}");
        try (GameProcess game = GameProcess.launcher(dir, "Alice", "http://127.0.0.1:" + BackendFixture.server.port(), false)) {
            game.run("click Friends");
            add(game, "", "Please enter a player name!");
            game.run("click Add"); // closes the dialog; opened again, its field is empty
            add(game, "Nobody", "Could not find player Nobody");
            game.run("click Add");
            add(game, "Bob", "Bob is already your friend");
        }
    }

    /** Alice's saved friends list (friends.json in the mod's config folder). */
    private void friends(String entries) throws Exception {
        Path config = Files.createDirectories(dir.resolve("Alice/config/seamless"));
        Files.writeString(config.resolve("friends.json"), "[" + entries + "]");
    }

    /** Opens the add dialog, enters the name, presses the dialog's Add and waits for the message. */
    private static void add(GameProcess game, String name, String message) throws InterruptedException {
        game.run("click Add");
        // Clicking the field's label focuses it so the typed text goes into it.
        game.run("click Player name");
        game.run("type " + name);
        game.run(DIALOG_ADD);
        assertTrue(game.text("wait " + message).startsWith("FOUND"), message);
    }
}
