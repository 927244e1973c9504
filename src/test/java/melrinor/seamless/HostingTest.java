/*
 * Runs one end-to-end scenario with a host and two joiners, each a launcher process pointed at the
 * backend fixture through SEAMLESS_* environment variables. The test checks both what the games
 * draw and the rows the backend stores, using sql for queries and await for polling. The steps
 * depend on their order: the host starts before it is registered, then hosts for real, and the
 * joiners register in a world before using the Join screen. Ban, leave, rejoin from history, kick,
 * stop and restart each build on the state the step before left. found and clickInRow read the
 * screen dump, whose TEXT lines carry x and y positions.
 */
package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hosting and joining by code, end to end: a host and two joiners, each a launcher process driven
 * through the console, against the backend stand-in. Every check names the job it belongs to.
 */
class HostingTest {
    @TempDir
    Path dir;

    @Test
    void hostAndTwoJoinersThroughTheConsole() throws Exception {
        BackendFixture.start();
        String url = "http://127.0.0.1:" + BackendFixture.server.port();
        int relayPort = BackendFixture.server.relayPort();
        // All three HTTP URLs go to the fixture's single port, and the relay host and port send
        // the games to the fixture's relay.
        Map<String, String> env = Map.of("SEAMLESS_BACKEND_URL", url, "SEAMLESS_MOJANG_API_URL", url, "SEAMLESS_PUBLIC_IP_URL", url,
                "SEAMLESS_RELAY_HOST", "127.0.0.1", "SEAMLESS_RELAY_PORT", String.valueOf(relayPort));
        UUID alice = uuid("Alice");
        try (GameProcess host = GameProcess.launcher(dir, "Alice", env); GameProcess bob = GameProcess.launcher(dir, "Bob", env);
                GameProcess carol = GameProcess.launcher(dir, "Carol", env)) {
            // Start before the first tick in the world, which registers the player; toasts show in the HUD.
            host.run("world\nkey escape\nclick Server\nclick Start Server\nkey escape\nkey escape");
            found(host, "User not registered yet.", "start before registration");

            // Clicked again before hosting has begun, the button already reads Stop Server: one start only.
            String starting = String.join("\n", host.run("key escape\nclick Server\nclick Start Server\nclick Start Server\nscreen"));
            assertTrue(starting.contains("WIDGET Stop Server |"), "start server once: " + starting);
            found(host, "Server is running!", "start server");
            // Without UPnP the manual port-forward hint follows the start toast, in the HUD.
            host.run("key escape\nkey escape");
            found(host, "For internet players: Forward port", "port-forward hint");
            host.run("key escape\nclick Server");
            host.run("click Copy Code");
            // Copy Code fills the clipboard, which the console reports after the CLIPBOARD prefix;
            // the same code must also be drawn alone on the host screen.
            String code = host.text("clip").substring("CLIPBOARD ".length());
            assertTrue(code.matches("[0-9A-F]{6}") && host.text("screen").contains(" " + code + "\n"), "copy code: " + code);
            // The room must carry the code, the host id and the loopback IP and link to a session
            // owned by the same player, and exactly one active world row must exist.
            await("start server: session, room and active world rows", () -> sql("select * from rooms r join sessions s on s.id = r.session_id"
                    + " where r.room_code = ? and r.host_id = ? and r.host_ip = '127.0.0.1' and s.host_uuid = ?", code, alice, alice).size() == 1
                    && sql("select * from active_worlds where host_uuid = ? and world_name = 'New World'", alice).size() == 1);
            // Only one room exists at this point, so the first row's port is this host's LAN port.
            int port = (Integer) sql("select host_port from rooms").get(0).get("host_port");
            try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                udp.setSoTimeout(5000);
                // The punch listener sits on the LAN port plus one; a LAN port of 25565 sends this
                // datagram to 25566, and the reply must read PUNCH_OK.
                udp.send(new DatagramPacket("PUNCH".getBytes(StandardCharsets.UTF_8), 5, InetAddress.getLoopbackAddress(), port + 1));
                DatagramPacket answer = new DatagramPacket(new byte[16], 16);
                udp.receive(answer);
                assertEquals("PUNCH_OK", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8), "punch port");
            }
            // No UPnP library is present, which the log records; that is the case in which the
            // port-forward hint appeared.
            assertTrue(host.log().contains("UPnP library (weupnp) is not available"), "UPnP: " + host.log());
            // The host registered its code with the relay: a JOIN with that code reaches its game.
            try (Socket relay = new Socket(InetAddress.getLoopbackAddress(), relayPort)) {
                relay.setSoTimeout(20_000); // the relay holds a joiner whose host never came
                // A JOIN line with the code followed by a LOGIN line with name and UUID must be
                // answered OK, which shows the relay knows the host's code.
                relay.getOutputStream().write(("JOIN " + code + "\nLOGIN Eve " + uuid("Eve") + "\n").getBytes(StandardCharsets.UTF_8));
                assertEquals("OK", new BufferedReader(new InputStreamReader(relay.getInputStream(), StandardCharsets.UTF_8)).readLine(), "relay");
            }

            // Both joiners were registered in a world earlier in the run, and join from the title screen.
            for (GameProcess joiner : new GameProcess[] {bob, carol}) joiner.run("world\ntick\nleave\nclick Join");
            bob.run("click Join");
            assertTrue(bob.text("screen").contains("Please enter a code!"), "blank code");
            // Bob types the code in lowercase with a space in the middle while Carol types it
            // exactly, so joining must ignore both case and the space.
            bob.run("click Invite Code\ntype " + code.substring(0, 3).toLowerCase() + " " + code.substring(3).toLowerCase() + "\nclick Join");
            carol.run("click Invite Code\ntype " + code + "\nclick Join");
            found(bob, "Connected to", "join by code");
            found(carol, "Connected to", "second joiner");
            // Players: 3/8 counts the host plus both joiners.
            found(host, "Players: 3/8", "player count");
            String list = host.text("screen");
            assertTrue(list.contains(" Bob\n") && list.contains(" Carol\n"), "player list: " + list);
            // The joiners' session rows are compared as a set, since the order in which they
            // arrived is not fixed.
            await("joiners' session rows", () -> sql("select uuid from session_players where connection_type = 'direct'").stream()
                    .map(row -> row.get("uuid")).collect(Collectors.toSet()).equals(Set.of(uuid("Bob"), uuid("Carol"))));

            // Each click moves one step: Survival becomes Creative and Normal becomes Hard.
            host.run("click Mode: Survival\nclick Difficulty: Normal");
            String modes = host.text("screen");
            assertTrue(modes.contains("Mode: Creative") && modes.contains("Difficulty: Hard"), "mode and difficulty: " + modes);

            // Carol is connected to the host rather than in her own singleplayer world, so her
            // start must be refused with a toast.
            carol.run("pause\nclick Server\nclick Start Server\nkey escape\nkey escape");
            found(carol, "Not in a singleplayer world", "start outside a singleplayer world");

            clickInRow(host, "Carol", "Ban");
            found(carol, "Disconnected from", "ban");
            bob.run("leave");
            found(host, "Players: 1/8", "ban and leave");

            // Bob joins again in the same run, from his code history; Carol tries and is kept out.
            carol.run("leave\nclick Join\nclick Invite Code\ntype " + code + "\nclick Join");
            bob.run("click Join");
            String history = bob.text("screen");
            // The history row shows the code as Bob typed it, in lowercase, and on the same y a
            // stamp in the form day.month. hour:minute; the back-reference ties both TEXT lines to
            // one row.
            assertTrue(Pattern.compile("TEXT \\d+ (\\d+) " + code.toLowerCase() + "\nTEXT \\d+ \\1 \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d\n")
                    .matcher(history).find(), "code history: " + history);
            bob.run("click " + code.toLowerCase());
            assertTrue(bob.text("screen").contains("text=" + code.toLowerCase()), "code history row click");
            bob.run("click Join");
            found(bob, "Connected to", "join again in the same run");
            // Carol's attempt was sent earlier; found still catches the ban message because it
            // waits for it to be drawn.
            found(carol, "You are banned", "ban keeps the player out");

            clickInRow(host, "Bob", "Kick");
            found(bob, "Disconnected from", "kick");

            host.run("click Stop Server");
            // Stop asks for confirmation first, and only Yes stops hosting.
            assertTrue(host.text("screen").contains("Are you sure you want to stop the server?"), "stop asks first");
            host.run("click Yes");
            found(host, "Start Server", "stop server");
            assertFalse(host.text("screen").contains(code), "stop server clears the code");
            // Stopping deletes the room and active world rows and sets ended_at on the single
            // session.
            await("stop server: rows removed, session ended", () -> sql("select * from rooms").isEmpty()
                    && sql("select * from active_worlds").isEmpty() && sql("select * from sessions where ended_at is not null").size() == 1);
            // Nothing listens on the old LAN port after the stop, so the connection is refused.
            assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close(), "stop server closes the LAN port");
            host.run("click Start Server");
            found(host, "Server is running!", "start again after stop");
            await("start again: room", () -> sql("select * from rooms").size() == 1);
            // The restarted room's port is read again from the new row and must accept a
            // connection.
            new Socket(InetAddress.getLoopbackAddress(), (Integer) sql("select host_port from rooms").get(0).get("host_port")).close();
        }
    }

    /** Waits for drawn text; twice, since a joiner may wait 15 s for the host's next HOST broadcast. */
    private static void found(GameProcess game, String text, String job) throws InterruptedException {
        // The second wait runs only when the first did not find the text.
        assertTrue(game.text("wait " + text).startsWith("FOUND") || game.text("wait " + text).startsWith("FOUND"), job + ": " + text);
    }

    /** Clicks the button with that label in the named player's row of the host screen's list. */
    private static void clickInRow(GameProcess host, String name, String label) throws InterruptedException {
        String screen = host.text("screen");
        // The name's TEXT line gives the row's y, and the label drawn at that same y gives the
        // button's x.
        Matcher row = Pattern.compile("TEXT \\d+ (\\d+) " + name + "\n").matcher(screen);
        assertTrue(row.find(), screen);
        Matcher button = Pattern.compile("TEXT (\\d+) " + row.group(1) + " " + label + "\n").matcher(screen);
        assertTrue(button.find(), screen);
        // The click lands four below the text's y; for a row at y 120 the click goes to y 124.
        host.run("click " + button.group(1) + " " + (Integer.parseInt(row.group(1)) + 4));
    }
}
