/*
 * Connects lazily: subscribe opens the socket if needed and retries until onOpen sets connected,
 * then sends a phx_join for room_<code>. The phx_reply with status ok for that topic sets joined
 * and fires the one-shot join callback. sendCandidate and sendBroadcast send only once joined,
 * wrapping their data in a broadcast frame built by sendPhoenix, which stamps each frame with the
 * next value of a ref counter the heartbeat also draws from. Incoming broadcast frames go by their
 * inner event to the candidate listener or, base64-decoded, to the relay data listener. Failures
 * and unexpected closes stop the heartbeat and hand off to a reconnect thread that opens a new
 * socket and subscribes to the stored topic again.
 */
package melrinor.seamless.session.realtime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import melrinor.seamless.Seamless;
import melrinor.seamless.p2p.Candidate;

import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Realtime client over one OkHttp WebSocket that sends and reads Phoenix channel frames. It tracks
 * one topic at a time and, after a failure or a close while a topic is set, reconnects and joins
 * that topic again, unless the close came from disconnect.
 */
public class OkHttpRealtimeService implements RealtimeService {

        
        /**
         * Wait before reconnecting when the host name cannot be resolved; other failures and
         * closes wait 3000 ms. The log divides it by 1000, so it reads 60 s.
         */
        private static final long UNKNOWN_HOST_RECONNECT_DELAY_MS = 60_000L;
    private final String projectUrl;
    private final String anonKey;
    private final String accessToken;

    private final OkHttpClient client;
    private final Gson gson = new Gson();

    /**
     * Set by onOpen and cleared by disconnect, failure or close; subscribe checks it to choose
     * between joining now and retrying later.
     */
    private volatile boolean connected = false;
    /**
     * Set only by an ok phx_reply on the current topic; it gates sendCandidate, sendBroadcast and
     * the immediate run in setOnChannelJoined.
     */
    private volatile boolean joined = false;

    /**
     * Null before the first connect and after disconnect, which subscribe takes as the cue to
     * connect again; each connect replaces it.
     */
    private WebSocket webSocket;
    /** The socket disconnect closed. Its open, messages, close and failure are not acted on. */
    private volatile WebSocket closedByDisconnect;
    /**
     * Topic name without the realtime: prefix, e.g. room code ABC gives room_ABC. Null means a
     * close does not lead to a reconnect.
     */
    private String currentTopic;

    /**
     * Shared by sendPhoenix and the heartbeat, so each outgoing frame gets its own ref, starting
     * at 1.
     */
    private final AtomicInteger ref = new AtomicInteger(1);
    /**
     * Created once per opened socket by startHeartbeat and cancelled by stopHeartbeat or
     * disconnect.
     */
    private Timer heartbeatTimer;

    /** Runs subscribe's retries on one thread. A new subscribe replaces the retry still waiting. */
    private final Timer subscribeRetryTimer = new Timer("Seamless-Realtime-Subscribe", true);
    /**
     * Kept so a newer subscribe or disconnect can cancel the retry still waiting on
     * subscribeRetryTimer.
     */
    private TimerTask pendingSubscribe;

    private Consumer<Candidate> candidateListener;

    
    /**
     * One-shot: it is cleared just before it runs on a join, so a later rejoin does not fire it
     * again.
     */
    private volatile Runnable onChannelJoinedCallback;

    
    /**
     * Receives decoded relay_data broadcasts; volatile because onMessage reads it on the OkHttp
     * listener thread.
     */
    private volatile Consumer<RelayDataMessage> relayDataListener;

    public OkHttpRealtimeService(String projectUrl,
                                 String anonKey,
                                 String accessToken) {

        this.projectUrl = projectUrl;
        this.anonKey = anonKey;
        this.accessToken = accessToken;

        // A read timeout of zero turns the timeout off, so a socket that is quiet between
        // heartbeats is not dropped by the client.
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    // ======================================================
    // CONNECT
    // ======================================================

    @Override
    public void connect() {

        String wsUrl = projectUrl.replace("https://", "wss://")
                + "/realtime/v1/websocket?apikey="
                + anonKey
                + "&vsn=1.0.0";

        Request request = new Request.Builder()
                .url(wsUrl)
                .addHeader("apikey", anonKey)
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();

        // Opening is asynchronous: connected stays false until WSListener.onOpen runs, which is
        // why subscribe may have to wait.
        webSocket = client.newWebSocket(request, new WSListener());
    }

    // ======================================================
    // SUBSCRIBE
    // ======================================================

    @Override
    public synchronized void subscribe(String roomCode) {

        // Until onOpen has run, this retries every 300 ms, one retry at a time, with no limit on
        // attempts. After disconnect, it connects again first.
        if (!connected) {
            Seamless.LOG.warn("Subscribe called before WebSocket connected. Delaying...");
            // A socket that is still opening is not null, so repeated retries do not open more
            // sockets.
            if (webSocket == null) connect();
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

        // Cleared before the join so sends wait for the reply to this join, not to an earlier
        // topic's.
        joined = false;
        currentTopic = "room_" + roomCode;

        // Join config asks for broadcast acks, with self false so this client does not get its own
        // broadcasts back, and subscribes to no postgres changes.
        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("ack", true);
        broadcast.addProperty("self", false);

        JsonObject presence = new JsonObject();
        presence.addProperty("key", "");

        JsonArray postgresChanges = new JsonArray();

        JsonObject config = new JsonObject();
        config.add("broadcast", broadcast);
        config.add("presence", presence);
        config.add("postgres_changes", postgresChanges);

        JsonObject payload = new JsonObject();
        payload.add("config", config);

        // The join frame carries join_ref equal to its ref, but onMessage matches the reply by
        // topic only.
        sendPhoenix("phx_join", payload);
    }

    // ======================================================
    // SEND CANDIDATE
    // ======================================================

    @Override
    public void sendCandidate(Candidate candidate) {

        // Candidates sent before the join reply are dropped with a warning, not queued.
        if (!joined) {
            Seamless.LOG.warn("Channel not joined yet");
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("event", "candidate");
        // Gson writes the candidate field by field, and onMessage reads it back into a Candidate
        // the same way.
        payload.add("payload", gson.toJsonTree(candidate));

        sendPhoenix("broadcast", payload);
    }

    @Override
    public void setCandidateListener(Consumer<Candidate> listener) {
        this.candidateListener = listener;
    }

    @Override
    public void setOnChannelJoined(Runnable runnable) {

        // Null clears any callback still waiting for a join.
        if (runnable == null) {
            this.onChannelJoinedCallback = null;
            return;
        }

        // When already joined, the callback runs at once on the caller's thread and is not stored;
        // otherwise it waits for the next ok join reply.
        if (joined && currentTopic != null) {
            runnable.run();
        } else {
            this.onChannelJoinedCallback = runnable;
        }
    }

    // ======================================================
    // DISCONNECT
    // ======================================================

    @Override
    public void disconnect() {

        if (heartbeatTimer != null)
            heartbeatTimer.cancel();
        if (pendingSubscribe != null)
            pendingSubscribe.cancel();

        // 1000 is the WebSocket normal-closure code. The socket is let go, so its close is not
        // taken for a drop to reconnect from, and the next subscribe connects again.
        connected = false;
        joined = false;
        // With no topic, a reconnect thread that wakes later does not subscribe again.
        currentTopic = null;
        closedByDisconnect = webSocket;
        if (webSocket != null)
            webSocket.close(1000, "disconnect");
        webSocket = null;
    }

    @Override
    public void sendBroadcast(String event, String json) {
        // Dropped silently before the join, unlike sendCandidate, which logs a warning.
        if (!joined) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("event", event);
        // Text that parses as a JSON object is embedded as an object; anything Gson rejects is
        // sent as a plain string, e.g. hello becomes "payload":"hello".
        try {
            payload.add("payload", gson.fromJson(json, JsonObject.class));
        } catch (Exception e) {
            payload.addProperty("payload", json);
        }
        sendPhoenix("broadcast", payload);
    }

    @Override
    public void setRelayDataListener(Consumer<RelayDataMessage> listener) {
        this.relayDataListener = listener;
    }

    // ======================================================
    // INTERNAL UTILITIES
    // ======================================================

    private void sendPhoenix(String event, JsonObject payload) {

        JsonObject msg = new JsonObject();

        // room_ABC goes out as realtime:room_ABC, the same form onMessage compares replies
        // against.
        msg.addProperty("topic", "realtime:" + currentTopic);
        msg.addProperty("event", event);
        msg.add("payload", payload);

        // getAndIncrement hands out 1, 2, 3, ... without repeats, even with the heartbeat thread
        // drawing from it too.
        String currentRef = String.valueOf(ref.getAndIncrement());

        msg.addProperty("ref", currentRef);

        // Only the join frame carries join_ref.
        if ("phx_join".equals(event)) {
            msg.addProperty("join_ref", currentRef);
        }

        webSocket.send(gson.toJson(msg));
    }

    private void startHeartbeat() {

        // A new Timer per opened socket; stopHeartbeat cancels it on failure or close.
        heartbeatTimer = new Timer();

        // First beat after 30 s, then one every 30 s, sent on the phoenix topic rather than the
        // room topic.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                JsonObject heartbeat = new JsonObject();
                heartbeat.addProperty("topic", "phoenix");
                heartbeat.addProperty("event", "heartbeat");
                heartbeat.add("payload", new JsonObject());
                heartbeat.addProperty("ref", String.valueOf(ref.getAndIncrement()));

                // Sends on whichever socket webSocket holds when the beat fires.
                webSocket.send(gson.toJson(heartbeat));
            }

        }, 30000, 30000);
    }

    // ======================================================
    // WEBSOCKET LISTENER
    // ======================================================

    private class WSListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            // Callbacks from the socket disconnect let go are ignored, so a late open cannot set
            // connected again.
            if (webSocket == closedByDisconnect) return;
            connected = true;
            startHeartbeat();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            if (webSocket == closedByDisconnect) return;
            Seamless.LOG.debug("Realtime raw: {}", text);

            // Frames without an event field are ignored.
            JsonObject msg = gson.fromJson(text, JsonObject.class);
            if (!msg.has("event")) return;

            String event = msg.get("event").getAsString();

            if ("phx_reply".equals(event)) {

                String topic = msg.get("topic").getAsString();

                // Replies for other topics, such as heartbeat replies on phoenix, leave joined
                // unchanged.
                if (topic.equals("realtime:" + currentTopic)) {

                    JsonObject payload = msg.getAsJsonObject("payload");

                    // Only status ok counts; any other reply leaves joined false and keeps the
                    // callback waiting.
                    if (payload != null
                            && payload.has("status")
                            && "ok".equals(payload.get("status").getAsString())) {

                        joined = true;
                        Seamless.LOG.debug("Realtime channel joined successfully (topic match)");

                        // Read and cleared before running, so each callback set by
                        // setOnChannelJoined runs once.
                        Runnable cb = onChannelJoinedCallback;
                        onChannelJoinedCallback = null;
                        if (cb != null) {
                            cb.run();
                        }
                    }
                }
            }

            // A phx_reply frame cannot also be a broadcast, so at most one of the two branches
            // acts.
            if ("broadcast".equals(event)) {

                JsonObject payload = msg.getAsJsonObject("payload");
                if (payload == null) return;

                if (payload.has("event")
                        && "candidate".equals(payload.get("event").getAsString())) {

                    JsonObject candidateJson = payload.getAsJsonObject("payload");

                    Candidate candidate =
                            gson.fromJson(candidateJson, Candidate.class);

                    // The candidate is parsed even with no listener set, and the listener runs on
                    // the OkHttp thread.
                    if (candidateListener != null)
                        candidateListener.accept(candidate);
                }
                // Needs from and b in the body; b is base64-decoded and seq is 0 when absent, e.g.
                // {"from":"p","b":"AQI="} gives seq 0 and bytes {1, 2}.
                if (payload.has("event") && "relay_data".equals(payload.get("event").getAsString())) {
                    JsonObject body = payload.has("payload") ? payload.getAsJsonObject("payload") : null;
                    if (body != null && body.has("from") && body.has("b")) {
                        long seq = body.has("seq") ? body.get("seq").getAsLong() : 0L;
                        String from = body.get("from").getAsString();
                        byte[] data = Base64.getDecoder().decode(body.get("b").getAsString());
                        if (relayDataListener != null) {
                            relayDataListener.accept(new RelayDataMessage(seq, from, data));
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket,
                              Throwable t,
                              Response response) {

            // Failure and close both clear state and stop the heartbeat before a reconnect is
            // scheduled, unless disconnect has let this socket go.
            if (webSocket == closedByDisconnect) return;
            connected = false;
            joined = false;
            stopHeartbeat();

            // An unresolvable host waits 60 s; any other failure waits 3 s.
            if (isUnknownHost(t)) {
                Seamless.LOG.warn("Supabase host could not be resolved ({}). Check project_id in config/seamless/backend.json and your internet connection. Retrying in {}s.", t.getMessage() != null ? t.getMessage() : projectUrl, UNKNOWN_HOST_RECONNECT_DELAY_MS / 1000);
                scheduleReconnect(UNKNOWN_HOST_RECONNECT_DELAY_MS);
            } else {
                Seamless.LOG.error("Realtime connection failed", t);
                scheduleReconnect(3000);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket,
                             int code,
                             String reason) {

            if (webSocket == closedByDisconnect) return;
            connected = false;
            joined = false;
            stopHeartbeat();

            // A close with no topic set does not reconnect.
            if (currentTopic != null) {
                Seamless.LOG.warn("Realtime WebSocket closed (code={}, reason={}), reconnecting...", code, reason);
                scheduleReconnect(3000);
            }
        }
    }

    private static boolean isUnknownHost(Throwable t) {
        // Walks the cause chain, so an UnknownHostException wrapped in another exception still
        // counts.
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x instanceof UnknownHostException) return true;
        }
        return false;
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            // Nulled so a second call does nothing.
            heartbeatTimer = null;
        }
    }

    private void scheduleReconnect(long delayMs) {
        // Each reconnect gets its own thread, so the sleep does not block the OkHttp callback
        // thread.
        new Thread(() -> reconnect(delayMs), "Seamless-Realtime-Reconnect").start();
    }

    private void reconnect(long delayMs) {

        try {
            // An interrupt cuts the wait short and reconnects at once.
            Thread.sleep(delayMs);
        } catch (InterruptedException ignored) {
        }

        // connect puts a new socket in webSocket; the join then goes through subscribe, which
        // waits for that socket to open.
        connect();

        if (currentTopic != null) {
            // Strips the room_ prefix to get the room code back, e.g. room_ABC becomes ABC.
            String room = currentTopic.replace("room_", "");
            subscribe(room);
        }
    }
}
