package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.call;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.friends.Friend;
import melrinor.seamless.friends.FriendListStorage;
import melrinor.seamless.friends.FriendManager;
import melrinor.seamless.util.MojangApiUtil;

/** Friends: kept before registering, add by name, remove, a request sent, accepted and rejected, block and unblock; a malformed friends.json. */
class FriendsTest {
    @Test
    void addByNameRemoveRequestsAndBlocking() throws Exception {
        BackendFixture.start();
        UUID alice = uuid("Alice");
        UUID bob = uuid("Bob");
        String pair = "select * from friends where user_id = ? and friend_id = ?";
        // Bob kept a friend before he registered: the sync after registering (as SeamlessClient
        // runs it) sends it to the backend first, and he keeps it.
        BackendFixture.client("Bob");
        File bobDir = new File(BackendFixture.runDir, "bob");
        UUID dave = UUID.randomUUID();
        new FriendListStorage(bobDir).saveFriends(List.of(new Friend(dave, "Dave")));
        UserAuth bobAuth = new UserAuth(BackendFixture.http());
        FriendManager bobFriends = new FriendManager(bobDir, bobAuth, BackendFixture.http());
        await("Bob's friends loaded", () -> bobFriends.isFriend(dave));
        Friend loaded = bobFriends.getFriend(dave);
        BackendFixture.register(bobAuth);
        bobFriends.syncFriendsFromBackend();
        await("Bob's friend row", () -> sql(pair, bob, dave).size() == 1);
        // Dave has no profile (he never used the mod): the synced entry keeps his local name.
        await("Bob's friends synced", () -> bobFriends.getFriend(dave) != null && bobFriends.getFriend(dave) != loaded);
        assertEquals("Dave", bobFriends.getFriend(dave).getName());
        BackendFixture.client("Alice");
        BackendFixture.register(ClientManager.getUserAuth());
        FriendManager friends = ClientManager.getFriendManager();

        // Adding by name, as the friends screen does: the name resolves through the Mojang lookup.
        assertNull(MojangApiUtil.getUuidFromUsername("Nobody").get(20, TimeUnit.SECONDS));
        UUID found = MojangApiUtil.getUuidFromUsername("Bob").get(20, TimeUnit.SECONDS);
        assertEquals(bob, found);
        assertTrue(friends.addFriend(found, "Bob"));
        await("friend row", () -> sql(pair, alice, bob).size() == 1);
        assertTrue(friends.removeFriend(bob));
        await("friend row removed", () -> sql(pair, alice, bob).isEmpty());

        // Bob asks, Alice sees the request and accepts: rows both ways, and her list comes from the backend.
        call((done, error) -> bobFriends.sendFriendRequest(alice, done, error));
        friends.loadPendingRequestsFromBackend();
        await("pending request", () -> friends.getPendingRequests().size() == 1);
        assertEquals(bob, friends.getPendingRequests().get(0).getRequesterUuid());
        call((done, error) -> friends.acceptFriendRequest(bob, done, error));
        assertEquals(List.of(Map.of("status", "accepted")), sql("select status from friend_requests"));
        await("friend rows both ways", () -> sql(pair, alice, bob).size() == 1 && sql(pair, bob, alice).size() == 1);
        await("synced friend", () -> friends.getAllFriends().stream().anyMatch(f -> f.getUuid().equals(bob) && f.getName().equals("Bob")));

        // Asked again, Alice rejects: the request rows go.
        call((done, error) -> bobFriends.sendFriendRequest(alice, done, error));
        call((done, error) -> friends.rejectFriendRequest(bob, done, error));
        assertTrue(sql("select * from friend_requests").isEmpty());

        call((done, error) -> friends.blockUser(bob, done, error));
        assertTrue(friends.isBlocked(bob));
        assertEquals(1, sql("select * from blocked_users where uuid = ? and blocked_uuid = ?", alice, bob).size());
        call((done, error) -> friends.unblockUser(bob, done, error));
        assertFalse(friends.isBlocked(bob));
        assertTrue(sql("select * from blocked_users").isEmpty());
    }

    @Test
    void aMalformedFriendsFileLoadsAsNoFriends() throws Exception {
        File dir = Files.createTempDirectory("seamless-friends").toFile();
        Files.writeString(new File(dir, "friends.json").toPath(), "[{\"uuid\": ");
        assertEquals(List.of(), new FriendListStorage(dir).loadFriends());
    }
}
