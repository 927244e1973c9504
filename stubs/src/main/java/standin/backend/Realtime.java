// Stand-in for Supabase Realtime: Phoenix v1 JSON frames over a websocket; joins and heartbeats are answered and broadcasts fanned out.
package standin.backend;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Replies ok to phx_join and heartbeat, sends each broadcast to the topic's other members, ignores the rest. */
final class Realtime extends WebSocketServer {
    private final Map<String, Set<WebSocket>> topics = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    Realtime(InetSocketAddress address) throws InterruptedException {
        super(address);
        setReuseAddr(true);
        start();
        started.await();
    }

    int port() {
        return getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (topics) {
            topics.values().forEach(members -> members.remove(conn));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String topic = msg.has("topic") ? msg.get("topic").getAsString() : "";
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        synchronized (topics) {
            switch (event) {
                case "phx_join" -> {
                    topics.computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(conn);
                    reply(conn, msg);
                }
                // A phx_leave reaches the default branch, which sends no reply and leaves the
                // connection a member until it closes; Phoenix replies to a leave and drops the
                // member.
                case "heartbeat" -> reply(conn, msg);
                // The join config is never read, so the sender is always skipped and no ack reply
                // is sent, unlike Supabase Realtime, which honours broadcast self and ack.
                case "broadcast" -> {
                    JsonObject sent = msg.getAsJsonObject("payload");
                    JsonObject payload = new JsonObject();
                    payload.addProperty("type", "broadcast");
                    payload.add("event", sent.get("event"));
                    payload.add("payload", sent.get("payload"));
                    String out = frame(topic, "broadcast", payload, JsonNull.INSTANCE).toString();
                    for (WebSocket member : topics.getOrDefault(topic, Set.of())) {
                        if (member != conn && member.isOpen()) member.send(out);
                    }
                }
                default -> {
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        started.countDown();
    }

    private static void reply(WebSocket conn, JsonObject msg) {
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "ok");
        payload.add("response", new JsonObject());
        JsonObject out = frame(msg.get("topic").getAsString(), "phx_reply", payload, msg.get("ref"));
        if (msg.has("join_ref")) out.add("join_ref", msg.get("join_ref"));
        conn.send(out.toString());
    }

    private static JsonObject frame(String topic, String event, JsonObject payload, JsonElement ref) {
        JsonObject out = new JsonObject();
        out.addProperty("topic", topic);
        out.addProperty("event", event);
        out.add("payload", payload);
        out.add("ref", ref);
        return out;
    }
}
