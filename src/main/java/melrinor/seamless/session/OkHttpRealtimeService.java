/*
 * Keeps one WebSocket, opened with java.net.http, to a realtime server that speaks Phoenix-style
 * channel messages, and uses it to join a per-room topic and to exchange Candidate objects as
 * broadcast events. connect opens the socket asynchronously, and WSListener.onOpen then sets
 * connected and starts a 30 s heartbeat. subscribe retries until connected is set, then sends
 * phx_join, and an ok phx_reply on that topic sets joined, which sendCandidate requires. Incoming
 * "candidate" broadcasts are decoded and handed to the listener. A close or error that disconnect
 * did not cause clears both flags, waits 3 s, reconnects and joins the last room again.
 */
package melrinor.seamless.session;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import melrinor.seamless.Seamless;
import melrinor.seamless.p2p.Candidate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class OkHttpRealtimeService implements RealtimeService {

    private final String projectUrl;
    private final String anonKey;
    private final String accessToken;
    private final HttpClient client;
    private final Gson gson = new Gson();

    /**
     * Read and written from caller, timer and listener threads, hence volatile; set by onOpen and
     * cleared by disconnect and onClose.
     */
    private volatile boolean connected = false;
    /**
     * Set only by an ok phx_reply on the current room topic, and required by sendCandidate.
     */
    private volatile boolean joined = false;

    private WebSocket webSocket;
    /** The socket disconnect closed. Its close is not acted on. */
    private volatile WebSocket closedByDisconnect;
    /**
     * Holds "room_" plus the room code, for example "room_ABC". sendPhoenix prefixes "realtime:",
     * and reconnect strips "room_" to subscribe again.
     */
    private String currentTopic;
    /**
     * Shared by channel messages and heartbeats, so each sent message gets its own increasing ref,
     * starting at 1.
     */
    private final AtomicInteger ref = new AtomicInteger(1);
    /**
     * A new timer is made on each onOpen. Cancelled timers cannot be reused, so disconnect and
     * onClose just cancel it.
     */
    private Timer heartbeatTimer;

    /** Runs subscribe's retries on one thread. A new subscribe replaces the retry still waiting. */
    private final Timer subscribeRetryTimer = new Timer("Seamless-Realtime-Subscribe", true);
    private TimerTask pendingSubscribe;

    /**
     * May be null, in which case received candidates are parsed and then dropped.
     */
    private Consumer<Candidate> candidateListener;

    public OkHttpRealtimeService(String projectUrl, String anonKey, String accessToken) {
        this.projectUrl = projectUrl;
        this.anonKey = anonKey;
        this.accessToken = accessToken;

        // The 10 s limit covers opening the WebSocket connection.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public void connect() {
        String wsUrl = projectUrl.replace("https://", "wss://")
                + "/realtime/v1/websocket?apikey=" + anonKey + "&vsn=1.0.0";

        // Returns before the socket is open. Callers are not made to wait, because subscribe
        // retries until onOpen has run.
        client.newWebSocketBuilder()
                .header("apikey", anonKey)
                .header("Authorization", "Bearer " + anonKey)
                .buildAsync(URI.create(wsUrl), new WSListener())
                .thenAccept(ws -> webSocket = ws);
    }

    @Override
    public synchronized void subscribe(String roomCode) {
        // Retries every 300 ms, one retry at a time, with no limit, until onOpen sets connected.
        if (!connected) {
            Seamless.LOG.warn("Subscribe called before WebSocket connected. Delaying...");
            if (pendingSubscribe != null) pendingSubscribe.cancel();
            pendingSubscribe = new TimerTask() {
                @Override
                public void run() {
                    subscribe(roomCode);
                }
            };
            subscribeRetryTimer.schedule(pendingSubscribe, 300);
            return;
        }

        // Stored before sending, since sendPhoenix builds the topic from it and onText compares
        // replies against it.
        currentTopic = "room_" + roomCode;

        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("ack", true);
        broadcast.addProperty("self", false);

        JsonObject presence = new JsonObject();
        presence.addProperty("key", "");

        JsonArray postgresChanges = new JsonArray();

        // The join config carries broadcast, presence and postgres_changes settings, with
        // postgres_changes sent as an empty array.
        JsonObject config = new JsonObject();
        config.add("broadcast", broadcast);
        config.add("presence", presence);
        config.add("postgres_changes", postgresChanges);

        JsonObject payload = new JsonObject();
        payload.add("config", config);

        sendPhoenix("phx_join", payload);
    }

    @Override
    public void sendCandidate(Candidate candidate) {
        // Candidates sent before the join reply are logged and lost, not queued.
        if (!joined) {
            Seamless.LOG.warn("Channel not joined yet");
            return;
        }

        JsonObject payload = new JsonObject();
        // This nests the candidate under event "candidate" inside a broadcast, the same shape
        // onText reads back.
        payload.addProperty("event", "candidate");
        payload.add("payload", gson.toJsonTree(candidate));

        sendPhoenix("broadcast", payload);
    }

    @Override
    public void setCandidateListener(Consumer<Candidate> listener) {
        this.candidateListener = listener;
    }

    @Override
    public void disconnect() {
        // Both are cancelled first, so no heartbeat or delayed join fires on the socket being
        // closed.
        if (heartbeatTimer != null) heartbeatTimer.cancel();
        if (pendingSubscribe != null) pendingSubscribe.cancel();
        // Its close is then no drop to reconnect from. connect opens a new socket.
        connected = false;
        joined = false;
        // Remembered so that onClose can tell this close apart from a dropped connection.
        closedByDisconnect = webSocket;
        if (webSocket != null) {
            webSocket.sendClose(1000, "disconnect");
        }
    }

    @Override
    public void sendBroadcast(String room, String message) {

    }


    /**
     * Wraps a payload in the channel envelope of topic, event, payload and ref, adding join_ref
     * for joins only.
     */
    private void sendPhoenix(String event, JsonObject payload) {
        if (webSocket == null) return;

        JsonObject msg = new JsonObject();
        msg.addProperty("topic", "realtime:" + currentTopic);
        msg.addProperty("event", event);
        msg.add("payload", payload);

        // For example, the first message sent is a join with ref "1" and join_ref "1", and the
        // next message gets ref "2".
        String currentRef = String.valueOf(ref.getAndIncrement());
        msg.addProperty("ref", currentRef);

        if ("phx_join".equals(event)) {
            msg.addProperty("join_ref", currentRef);
        }

        webSocket.sendText(gson.toJson(msg), true);
    }

    /**
     * Sends an empty heartbeat on the "phoenix" topic every 30 s, after a first delay of 30 s.
     */
    private void startHeartbeat() {
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                JsonObject heartbeat = new JsonObject();
                heartbeat.addProperty("topic", "phoenix");
                heartbeat.addProperty("event", "heartbeat");
                heartbeat.add("payload", new JsonObject());
                heartbeat.addProperty("ref", String.valueOf(ref.getAndIncrement()));

                if (webSocket != null) {
                    webSocket.sendText(gson.toJson(heartbeat), true);
                }
            }
        }, 30000, 30000);
    }

    /**
     * Runs on the thread that called onClose, which is blocked for the 3 s wait. Because the
     * socket opens later, subscribe falls into its 300 ms retry.
     */
    private void reconnect() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {}

        connect();
        if (currentTopic != null) {
            // For example, "room_ABC" gives back "ABC".
            String room = currentTopic.replace("room_", "");
            subscribe(room);
        }
    }

    private class WSListener implements WebSocket.Listener {

        /** A message's parts until its last one. */
        private final StringBuilder parts = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // Set here, before subscribe can send, since buildAsync's future may complete later.
            OkHttpRealtimeService.this.webSocket = webSocket;
            connected = true;
            // Each delivered message uses up one request, so every return path in onText asks for
            // the next message or delivery stops.
            webSocket.request(1);
            startHeartbeat();
            Seamless.LOG.info("Realtime connected");
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            parts.append(data);
            if (!last) {
                webSocket.request(1);
                return null;
            }
            String text = parts.toString();
            // Cleared so the next message starts empty.
            parts.setLength(0);
            Seamless.LOG.info("Realtime raw: {}", text);

            JsonObject msg = gson.fromJson(text, JsonObject.class);
            // Messages without an event field are skipped, but the next message is still
            // requested.
            if (!msg.has("event")) {
                webSocket.request(1);
                return null;
            }

            String event = msg.get("event").getAsString();

            // A phx_reply with status ok on the room's topic marks the channel joined. Heartbeat
            // replies come on the "phoenix" topic.
            if ("phx_reply".equals(event) && ("realtime:" + currentTopic).equals(msg.get("topic").getAsString())) {
                JsonObject payload = msg.getAsJsonObject("payload");
                if (payload != null && payload.has("status") &&
                        "ok".equals(payload.get("status").getAsString())) {
                    joined = true;
                    Seamless.LOG.info("Realtime channel joined successfully");
                }
            }

            if ("broadcast".equals(event)) {
                JsonObject payload = msg.getAsJsonObject("payload");

                // The candidate itself sits in the nested "payload" of the broadcast
                if (payload.has("event") && "candidate".equals(payload.get("event").getAsString())) {
                    JsonObject candidateJson = payload.getAsJsonObject("payload");
                    Candidate candidate = gson.fromJson(candidateJson, Candidate.class);

                    if (candidateListener != null) {
                        // The listener runs on the WebSocket listener thread, before the next
                        // message is requested.
                        candidateListener.accept(candidate);
                    }
                }
            }

            webSocket.request(1);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            Seamless.LOG.error("Realtime connection failed", error);
            // The socket is closed now, and onClose will not follow: reconnect as after a close.
            onClose(webSocket, 1006, String.valueOf(error.getMessage()));
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // A close that disconnect started causes no flag changes and no reconnect.
            if (webSocket == closedByDisconnect) return null;
            connected = false;
            joined = false;
            if (heartbeatTimer != null) heartbeatTimer.cancel();
            Seamless.LOG.warn("Realtime closed: {} {}", statusCode, reason);
            // This returns only after the 3 s wait and the new connect call.
            reconnect();
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }
    }
}
