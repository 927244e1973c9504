package melrinor.seamless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import melrinor.seamless.client.ClientManager;
import melrinor.seamless.friends.Friend;
import melrinor.seamless.friends.FriendManager;
import melrinor.seamless.networking.FriendListPacket;
import melrinor.seamless.networking.InvitePacket;
import melrinor.seamless.networking.ModSyncPacket;
import net.minecraft.class_310;
import net.minecraft.class_3222;

/**
 * The packet jobs, sent by Alice's client to her own integrated server and answered back, through
 * the handlers a loader's subclass registered. The client only logs some answers: the mod's debug
 * log (standard error) is read back.
 */
abstract class PacketJobs {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static class_310 client;

    static {
        System.setProperty("seamless.debug", "true");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
    }

    /** Alice in a world, her friend list loaded from her game directory. */
    static void enterWorld() throws Exception {
        BackendFixture.start();
        client = BackendFixture.client("Alice");
        // Also loads the backend settings now, from the fixture: a later BackendConfig.init on the
        // working directory (the Fabric server's friend list) keeps them.
        ClientManager.getFriendManager();
        BackendFixture.await("client's friends loaded", () -> log().contains("friends from local cache"));
        client.enterWorld("World");
    }

    /** Sends through the loader's network handler. */
    abstract void send(Object packet);

    /** Sends as another player on Alice's server, whose answers reach no client here. */
    abstract void sendAs(class_3222 player, FriendListPacket packet);

    /** Mods the server lists: its loader's and this one. */
    abstract int serverMods();

    static String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8);
        }
    }

    /** Sends, runs the client's queued work, and returns what was logged meanwhile. */
    String sent(Object packet) {
        int from = log().length();
        send(packet);
        client.runTasks();
        return log().substring(from);
    }

    @Test
    void friendListIsTheServersAndSyncAddsAndNamesTheClientsFriends() throws Exception {
        // Random ids: the server's list stays in the working directory between runs, and offline
        // player ids would be looked up at Mojang.
        UUID bob = UUID.randomUUID();
        UUID carol = UUID.randomUUID();
        sent(FriendListPacket.requestFriends());
        BackendFixture.await("server's friends loaded", () -> log().contains("friends from disk"));
        client.integratedServer.method_3760().add(new class_3222(client.integratedServer.level(), new GameProfile(bob, "Bob")));
        FriendManager friends = ClientManager.getFriendManager();
        friends.addFriend(carol, "Caro");
        sent(FriendListPacket.addFriend(bob, "Bob"));
        sent(FriendListPacket.addFriend(carol, "Carol"));
        sent(FriendListPacket.requestFriends());
        Friend b = friends.getFriend(bob);
        Friend c = friends.getFriend(carol);
        assertEquals(List.of("Bob", true, "Carol", false), List.of(b.getName(), b.isOnline(), c.getName(), c.isOnline()));

        sent(FriendListPacket.removeFriend(bob));
        friends.removeFriend(bob);
        sent(FriendListPacket.requestFriends());
        assertNull(friends.getFriend(bob));
        assertNotNull(friends.getFriend(carol));
        sent(FriendListPacket.removeFriend(carol)); // leaves the server's list as it was
    }

    @Test
    void anotherPlayersFriendStaysOutOfAlicesList() throws Exception {
        sent(FriendListPacket.requestFriends());
        BackendFixture.await("server's friends loaded", () -> log().contains("friends from disk"));
        UUID dave = UUID.randomUUID();
        sendAs(new class_3222(client.integratedServer.level(), new GameProfile(UUID.randomUUID(), "Bob")), FriendListPacket.addFriend(dave, "Dave"));
        sent(FriendListPacket.requestFriends());
        assertNull(ClientManager.getFriendManager().getFriend(dave));
    }

    @Test
    void inviteCodeIsCreatedAndJoinsUnlikeAnUnknownOne() {
        String created = sent(InvitePacket.createInvite("127.0.0.1:25565", "World"));
        Matcher code = Pattern.compile("Invite code created: (\\w{6}) for server 127.0.0.1:25565").matcher(created);
        assertTrue(code.find(), created);
        String valid = sent(InvitePacket.joinByCode(code.group(1)));
        assertTrue(valid.contains("Invite code " + code.group(1) + " is valid. Server: 127.0.0.1:25565"), valid);
        String invalid = sent(InvitePacket.joinByCode("ZZZZZZ"));
        assertTrue(invalid.contains("Invite code ZZZZZZ is invalid or expired"), invalid);
    }

    @Test
    void modListIsTheServersAndADifferingOneIsAnsweredWithTheMismatch() {
        String same = sent(ModSyncPacket.requestMods());
        assertTrue(same.contains("Received host mod list with " + serverMods() + " mods")
                && same.contains("All mods are compatible with server"), same);
        // Missing names what the client lacks; incompatible shows the host's (server's) version first.
        String missing = sent(ModSyncPacket.sendMods(List.of(new ModSyncPacket.ModInfo("extra", "2.0"))));
        assertTrue(missing.matches("(?s).*Mod mismatch: Missing: \\[[^]]*seamless \\(v1\\.0\\.0\\)[^]]*], Incompatible: \\[].*")
                && !missing.contains("extra (v"), missing);
        String incompatible = sent(ModSyncPacket.sendMods(List.of(new ModSyncPacket.ModInfo("seamless", "0.9"))));
        assertTrue(incompatible.contains("Incompatible: [seamless (Host: v1.0.0, Local: v0.9)]"), incompatible);
    }
}
