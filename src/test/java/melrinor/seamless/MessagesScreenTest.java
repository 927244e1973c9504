package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two players, each in their own game, write to each other on the messages screen. */
class MessagesScreenTest {
    @TempDir
    Path dir;

    @Test
    void twoPlayersWriteToEachOtherAndReadTheConversationOldestFirst() throws Exception {
        BackendFixture.start();
        sql("insert into profiles (id, minecraft_username) values (?, 'Alice'), (?, 'Bob')", uuid("Alice"), uuid("Bob"));
        sql("insert into friends (user_id, friend_id) values (?, ?), (?, ?)", uuid("Alice"), uuid("Bob"), uuid("Bob"), uuid("Alice"));
        String url = "http://127.0.0.1:" + BackendFixture.server.port();
        try (GameProcess alice = GameProcess.launcher(dir, "Alice", url, true);
             GameProcess bob = GameProcess.launcher(dir, "Bob", url, true)) {
            openMessages(alice, "Bob");
            openMessages(bob, "Alice");

            // With no friend selected, Send sends nothing and the text stays.
            alice.run("click Message...");
            alice.run("type Hi Bob");
            alice.run("click Send");
            alice.run("click Bob");
            alice.run("click Send");
            assertTrue(alice.text("wait You: Hi Bob").startsWith("FOUND"));
            alice.run("click Send"); // the field is empty now: nothing is sent

            bob.run("click Alice");
            assertTrue(bob.text("wait Hi Bob").startsWith("FOUND"));
            await("Alice's message read", () -> sql("select read from private_messages where receiver_uuid = ?", uuid("Bob"))
                    .equals(List.of(Map.of("read", true))));
            bob.run("click Message...");
            bob.run("type Hi Alice");
            bob.run("click Send");
            assertTrue(bob.text("wait You: Hi Alice").startsWith("FOUND"));

            alice.run("click Bob\nclick Bob"); // two loads in flight: the conversation still shows once
            alice.run("wait Hi Alice");
            Thread.sleep(500);
            String screen = alice.text("screen");
            assertTrue(screen.matches("(?s).* You: Hi Bob\n.* Hi Alice\n.*") && screen.indexOf("Hi Bob") == screen.lastIndexOf("Hi Bob"), screen);
            await("Bob's message read", () -> sql("select read from private_messages where receiver_uuid = ?", uuid("Alice"))
                    .equals(List.of(Map.of("read", true))));
            assertEquals(List.of(Map.of("message", "Hi Bob"), Map.of("message", "Hi Alice")),
                    sql("select message from private_messages order by created_at"));

            // With the backend gone a send fails: the typed text comes back and the error shows.
            BackendFixture.server.close();
            alice.run("click Message...");
            alice.run("type Bye");
            alice.run("click Send");
            assertTrue(alice.text("wait Failed to send message").startsWith("FOUND"));
            assertTrue(alice.text("screen").contains("text=Bye\n"));
        }
    }

    /** Enters a world (the player registers and syncs the friends), then opens Messages from the Seamless main menu. */
    private static void openMessages(GameProcess game, String friend) throws InterruptedException {
        game.run("world");
        game.run("tick");
        game.run("key escape");
        game.run("wait Support");
        game.run("click Friends");
        assertTrue(game.text("wait " + friend).startsWith("FOUND"));
        game.run("key escape");
        game.run("click Messages");
        assertTrue(game.text("screen").startsWith("SCREEN MessagesScreen"));
    }
}
