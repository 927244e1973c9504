/*
 * Seeds the backend with Alice's profile under an old name and two friend rows. It then
 * initializes the client mod, gives the client a player and fires one end-of-tick event. The test
 * waits for the effects of that tick: Alice online in presence, her profile renamed with her
 * Minecraft UUID, her friend list holding Bob and Carol, and a running heartbeat thread.
 */
package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import melrinor.seamless.client.ClientManager;
import melrinor.seamless.client.SeamlessClient;
import melrinor.seamless.friends.Friend;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Registration on the first in-world tick, then friend sync and presence with its heartbeat. */
class RegistrationTest {
    @Test
    void firstInWorldTickUpsertsProfileThenSyncsFriendsAndGoesOnline() throws Exception {
        BackendFixture.start();
        UUID alice = uuid("Alice");
        UUID bob = uuid("Bob");
        UUID carol = uuid("Carol");
        // An earlier run: Alice's profile under her old name, her friends Bob and Carol.
        sql("insert into profiles (id, minecraft_username) values (?, 'OldName'), (?, 'Bob'), (?, 'Carol')", alice, bob, carol);
        sql("insert into friends (user_id, friend_id) values (?, ?), (?, ?)", alice, bob, alice, carol);
        class_310 client = BackendFixture.client("Alice");
        new SeamlessClient().onInitializeClient();
        // With a player set, the tick counts as in-world, and registration is tied to that tick.
        client.field_1724 = new class_746();
        // Calls the tick listeners that onInitializeClient registered, as one game tick would.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);

        await("presence online", () -> sql("select status from presence where uuid = ?", alice).equals(List.of(Map.of("status", "online"))));
        List<Map<String, Object>> profile = sql("select minecraft_username, minecraft_uuid from profiles where id = ?", alice);
        // The upsert keeps the row keyed by Alice's id, replacing OldName and filling
        // minecraft_uuid with that same id.
        assertEquals(List.of(Map.of("minecraft_username", "Alice", "minecraft_uuid", alice)), profile);
        await("friends synced", () -> ClientManager.getFriendManager().getAllFriends().stream()
                .map(Friend::getName).collect(Collectors.toSet()).equals(Set.of("Bob", "Carol")));
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SeamlessPresenceHeartbeat")));
    }

}
