/*
 * Wraps the JSON-over-HTTP backend endpoints for hosting and joining sessions by code, exchanging
 * P2P candidates, registering users and managing a friends list. Each request method builds a JSON
 * body or query string, sends it through one shared HttpClient inside CompletableFuture.runAsync,
 * and reports the outcome only through the callbacks it was given, so the call returns at once and
 * the callbacks run on a pool thread. Non-success responses go through parseError to get a
 * message, and the nested classes carry parsed results back to the caller. Joining is the longest
 * path: getSession tries GET, falls back to a POST on 404 or 405, and that POST retries and then
 * tries a lowercase code.
 */
package melrinor.seamless.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import melrinor.seamless.Seamless;
import melrinor.seamless.p2p.Candidate;
import melrinor.seamless.p2p.P2PRole;
import melrinor.seamless.p2p.P2PSessionMeta;
import melrinor.seamless.session.SessionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Holds no per-session state: the config, client and Gson instance are set once in the constructor
 * and then shared by every request task, including ones running at the same time.
 */
public class BackendClient {
    /**
     * Supplies the base URL that every endpoint path is appended to and the timeout in seconds
     * used both for connecting and for each individual request.
     */
    private final BackendConfig config;
    /**
     * Built once so that connection settings are shared by all requests; send is called on it from
     * whichever pool thread runs the task.
     */
    private final HttpClient httpClient;
    /**
     * Used both to serialize request bodies and to parse responses into JsonObject trees or typed
     * arrays.
     */
    private final Gson gson;
    
    /**
     * The config is read here for the connect timeout and again at every request for the base URL
     * and per-request timeout, so it must not be null.
     */
    public BackendClient(BackendConfig config) {
        this.config = config;
        this.gson = new Gson();
        // The connect timeout only limits opening a connection; each request below also sets its
        // own timeout from the same seconds value, which limits the wait for the response. With 10
        // seconds, connecting and answering may each take up to 10 seconds.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                .build();
    }
    
    /**
     * Registers a hosted server at ip:port with the backend and delivers the backend's join code
     * through onSuccess; every failure, including a non-200 status, a missing code or a network
     * error, ends in exactly one onError call.
     */
    public void createSession(String ip, int port, String serverName, 
                            Consumer<SessionResponse> onSuccess, Consumer<String> onError) {
        // Everything, including building the body, runs inside the async task, so even exceptions
        // from serialization are turned into onError calls instead of reaching the caller.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("ip", ip);
                requestBody.addProperty("port", port);
                // The server name is optional: null or "" leaves the key out of the body entirely,
                // while ip and port are always sent.
                if (serverName != null && !serverName.isEmpty()) {
                    requestBody.addProperty("serverName", serverName);
                }
                
                String jsonBody = gson.toJson(requestBody);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/host";
                Seamless.LOG.info("Creating session: POST {} with body: {}", requestUrl, jsonBody);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                // Blocking send is acceptable here because it runs on the async worker, not on the
                // caller's thread.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                Seamless.LOG.info("Host response: status={}, body={}", response.statusCode(), response.body());
                
                // Only 200 counts as success for hosting; any other status, including other 2xx
                // codes, goes to the error branch.
                if (response.statusCode() == 200) {
                    JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
                    
                    // Validiere Response
                    if (!jsonResponse.has("code")) {
                        Seamless.LOG.error("Backend response missing 'code' field. Response: {}", response.body());
                        onError.accept("Backend-Antwort fehlt Code-Feld");
                        return;
                    }
                    
                    // getAsString requires the value to be a JSON primitive; an object or array
                    // under "code" throws and ends in the generic catch below.
                    String code = jsonResponse.get("code").getAsString();
                    Seamless.LOG.info("Session created successfully! Code: {} for {}:{} (code length: {}, raw code: '{}')", 
                        code, ip, port, code.length(), code);
                    
                    // Optionale Felder mit Standardwerten
                    long expiresAt = jsonResponse.has("expiresAt") 
                        ? jsonResponse.get("expiresAt").getAsLong() 
                        : 0;
                    // Missing optional fields fall back to 0 for expiresAt and 3600 for ttl, so a
                    // body of {"code":"AB12"} yields SessionResponse("AB12", 0, 3600).
                    int ttl = jsonResponse.has("ttl") 
                        ? jsonResponse.get("ttl").getAsInt() 
                        : 3600;
                    
                    SessionResponse sessionResponse = new SessionResponse(
                        code,
                        expiresAt,
                        ttl
                    );
                    
                    onSuccess.accept(sessionResponse);
                } else {
                    // parseError prefers the backend's "error" text and otherwise gives "HTTP
                    // <status>", so onError always receives a non-empty message.
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.error("Failed to create session: {} - {}", response.statusCode(), errorMsg);
                    onError.accept(errorMsg);
                }
            } catch (IOException e) {
                Seamless.LOG.error("Network error while creating session", e);
                onError.accept("Netzwerkfehler: " + e.getMessage());
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the pool thread
                // after the task finishes, since the exception itself is consumed here.
                Thread.currentThread().interrupt();
                Seamless.LOG.error("Request interrupted", e);
                onError.accept("Anfrage unterbrochen");
            } catch (Exception e) {
                // Catches what the two handlers above do not, for example a 200 body that is not a
                // JSON object, so no outcome is left without a callback.
                Seamless.LOG.error("Unexpected error while creating session", e);
                onError.accept("Unerwarteter Fehler: " + e.getMessage());
            }
        });
    }
    
    /**
     * Resolves a join code to the host's address. A GET is tried first; 404 and 405 hand over to
     * the POST fallback on the same worker thread, 410 is reported as expired without any retry,
     * and any other non-200 status goes through parseError.
     */
    public void getSession(String code, Consumer<SessionInfo> onSuccess, Consumer<String> onError) {
        CompletableFuture.runAsync(() -> {
            try {
                // Normalisiere Code: Großbuchstaben, Whitespace entfernen
                String normalizedCode = code.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
                
                // Normalization turns " ab 12 cd" into "AB12CD"; Locale.ROOT keeps the
                // upper-casing independent of the default locale. A null code throws here and is
                // reported through the generic catch.
                Seamless.LOG.info("Fetching session with code: {} (normalized)", normalizedCode);
                
                // GET-Request mit URL-kodiertem Code als Query-Parameter
                String encodedCode = URLEncoder.encode(normalizedCode, StandardCharsets.UTF_8);
                // URL encoding keeps characters that are special in a query string from splitting
                // or changing the parameter; a code made only of letters and digits passes through
                // unchanged.
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/join?code=" + encodedCode;
                
                Seamless.LOG.info("Request URL: {}", requestUrl);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .GET()
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                Seamless.LOG.info("GET join response: status={}, body={}", response.statusCode(), response.body());
                
                if (response.statusCode() == 200) {
                    JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
                    
                    // code, ip and port are required: if any is missing, get returns null, the
                    // call throws, and the generic catch reports it instead of onSuccess.
                    String sessionCode = jsonResponse.get("code").getAsString();
                    String ip = jsonResponse.get("ip").getAsString();
                    int port = jsonResponse.get("port").getAsInt();
                    // A session without a server name yields null rather than an empty string, and
                    // a missing expiry yields 0, matching the defaults used when hosting.
                    String serverName = jsonResponse.has("serverName") 
                        ? jsonResponse.get("serverName").getAsString() 
                        : null;
                    long expiresAt = jsonResponse.has("expiresAt") 
                        ? jsonResponse.get("expiresAt").getAsLong() 
                        : 0;
                    
                    SessionInfo sessionInfo = new SessionInfo(sessionCode, ip, port, serverName, expiresAt);
                    onSuccess.accept(sessionInfo);
                } else if (response.statusCode() == 404) {
                    // Fallback: Versuche POST-Request
                    Seamless.LOG.warn("GET returned 404, trying POST instead");
                    // The fallback runs synchronously inside this task and handles its own
                    // exceptions, so its outcome reaches the callbacks exactly once and nothing is
                    // rethrown here.
                    tryPostRequest(normalizedCode, onSuccess, onError);
                } else if (response.statusCode() == 410) {
                    // 410 = Gone (Session abgelaufen) - nicht retry, Code ist abgelaufen
                    onError.accept("Session abgelaufen. Bitte neuen Code anfordern.");
                } else if (response.statusCode() == 405) {
                    // 405 = Method Not Allowed - versuche POST
                    Seamless.LOG.warn("GET not allowed, trying POST instead");
                    // 405 takes the same POST path as 404, so a backend that only answers POST
                    // still resolves codes.
                    tryPostRequest(normalizedCode, onSuccess, onError);
                } else {
                    // Covers every status not listed above, such as 400 or 500; the error text
                    // comes from the body when the backend sends one.
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.error("Failed to get session: {} - {}", response.statusCode(), errorMsg);
                    onError.accept(errorMsg);
                }
            } catch (IOException e) {
                Seamless.LOG.error("Network error while getting session", e);
                onError.accept("Netzwerkfehler: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Seamless.LOG.error("Request interrupted", e);
                onError.accept("Anfrage unterbrochen");
            } catch (Exception e) {
                Seamless.LOG.error("Unexpected error while getting session", e);
                onError.accept("Unerwarteter Fehler: " + e.getMessage());
            }
        });
    }
    
    /**
     * Asks the backend to close the session under the given code; onSuccess runs only on status
     * 200, everything else goes to onError.
     */
    public void closeSession(String code, Runnable onSuccess, Consumer<String> onError) {
        CompletableFuture.runAsync(() -> {
            try {
                // Uses the same normalization as getSession, so a code typed in lowercase or with
                // spaces still matches the stored one.
                String normalizedCode = code.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
                
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("code", normalizedCode);
                // The request names the action in its body as well as through the DELETE method,
                // and is sent to the same join endpoint used for lookups.
                requestBody.addProperty("action", "close");
                
                String jsonBody = gson.toJson(requestBody);
                
                // HttpRequest.Builder.DELETE() takes no body, so the generic method(...) call is
                // used to send DELETE together with a JSON body.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(config.getBackendUrl() + "/.netlify/functions/join"))
                        .header("Content-Type", "application/json")
                        .method("DELETE", HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                
                if (response.statusCode() == 200) {
                    onSuccess.run();
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.warn("Failed to close session: {} - {}", response.statusCode(), errorMsg);
                    onError.accept(errorMsg);
                }
            } catch (Exception e) {
                // A single catch handles network errors, interruptions and anything else alike,
                // each turned into one onError message with the exception text appended.
                Seamless.LOG.error("Error closing session", e);
                onError.accept("Fehler beim Schließen der Session: " + e.getMessage());
            }
        });
    }

    // P2P Signaling (optional)
    public void publishP2PCandidates(
            String sessionId,
            P2PRole role,
            String playerUuid,
            java.util.List<Candidate> candidates,
            Runnable onSuccess,
            Consumer<String> onError
    ) {
        // Publishes this side's candidate list for a session and role; both callbacks may be null,
        // in which case the outcome is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                // Normalized like join codes, so publish and poll agree on the same session key
                // even when the id was typed differently.
                String normalized = sessionId.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
                // A null list becomes an empty one, so the serialized body carries an empty
                // candidate array instead of leaving the field out, which Gson does for null
                // fields by default.
                java.util.List<Candidate> safe = candidates == null ? Collections.emptyList() : candidates;
                // The timestamp is taken when the task runs, not when the method was called, and
                // Gson serializes the whole meta object reflectively, so its field names become
                // the JSON keys.
                P2PSessionMeta meta = new P2PSessionMeta(normalized, role, playerUuid, safe, System.currentTimeMillis());
                String jsonBody = gson.toJson(meta);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/p2p_publish";

                Seamless.LOG.info("Publishing P2P candidates: POST {} body={}", requestUrl, jsonBody);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Only 200 counts as published; every other status is logged as a warning and
                // passed to onError when one was given.
                if (response.statusCode() == 200) {
                    if (onSuccess != null) onSuccess.run();
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.warn("Failed to publish P2P candidates: {} - {}", response.statusCode(), errorMsg);
                    if (onError != null) onError.accept(errorMsg);
                }
            } catch (Exception e) {
                Seamless.LOG.error("Error publishing P2P candidates", e);
                if (onError != null) onError.accept("Fehler beim Publish P2P Candidates: " + e.getMessage());
            }
        });
    }

    /**
     * Fetches the candidates stored for a session and role. A 200 without a usable "candidates"
     * field still succeeds with an empty list, while 404 gets its own message saying the signaling
     * endpoint is missing.
     */
    public void pollP2PCandidates(
            String sessionId,
            P2PRole role,
            Consumer<java.util.List<Candidate>> onSuccess,
            Consumer<String> onError
    ) {
        CompletableFuture.runAsync(() -> {
            try {
                String normalized = sessionId.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
                String encodedSessionId = URLEncoder.encode(normalized, StandardCharsets.UTF_8);
                // The enum constant's name is sent as the role, so renaming a P2PRole constant
                // changes what the backend receives.
                String encodedRole = URLEncoder.encode(role.name(), StandardCharsets.UTF_8);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/p2p_poll?sessionId=" + encodedSessionId + "&role=" + encodedRole;

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .GET()
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
                    // An empty 200 body parses to null in Gson, so both an empty body and one
                    // without the field are treated as "no candidates yet" rather than an error.
                    if (jsonResponse == null || !jsonResponse.has("candidates")) {
                        onSuccess.accept(java.util.List.of());
                        return;
                    }

                    // Each array element is mapped onto Candidate's fields by Gson; List.of then
                    // gives an unmodifiable list to the consumer.
                    Candidate[] arr = gson.fromJson(jsonResponse.get("candidates"), Candidate[].class);
                    onSuccess.accept(arr == null ? java.util.List.of() : java.util.List.of(arr));
                } else if (response.statusCode() == 404) {
                    // Unlike other failures, a 404 gets a fixed message without parsing the body,
                    // so callers can tell a missing signaling route apart from other errors.
                    if (onError != null) onError.accept("P2P signaling endpoint not available (404)");
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    if (onError != null) onError.accept(errorMsg);
                }
            } catch (Exception e) {
                Seamless.LOG.error("Error polling P2P candidates", e);
                if (onError != null) onError.accept("Fehler beim Poll P2P Candidates: " + e.getMessage());
            }
        });
    }
    
    /**
     * Fallback POST-Request wenn GET nicht funktioniert
     */
    private void tryPostRequest(String normalizedCode, Consumer<SessionInfo> onSuccess, Consumer<String> onError) {
        // Starts the retry sequence at attempt 0; it is also called again for the lowercase
        // attempt, so that attempt gets its own full set of retries.
        tryPostRequestWithRetry(normalizedCode, onSuccess, onError, 0);
    }
    
    /**
     * POST-Request mit Retry-Logik
     * Wenn 404: bis zu 3 Wiederholungen mit 500ms Pause, danach Lowercase-Fallback
     */
    private void tryPostRequestWithRetry(String normalizedCode, Consumer<SessionInfo> onSuccess, 
                                         Consumer<String> onError, int retryCount) {
        // Runs on the thread that called it, inside getSession's async task, so its sleeps and
        // retries hold that worker until an outcome is reached.
        try {
            JsonObject requestBody = new JsonObject();
            // The POST body carries only the code, which the caller has already normalized or
            // lowercased.
            requestBody.addProperty("code", normalizedCode);
            
            String jsonBody = gson.toJson(requestBody);
            
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.getBackendUrl() + "/.netlify/functions/join"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                    .build();
            
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            Seamless.LOG.info("POST join response: status={}, body={} (retry {})", 
                response.statusCode(), response.body(), retryCount);
            
            // A 200 is parsed exactly like the GET response: code, ip and port are required,
            // serverName defaults to null and expiresAt to 0.
            if (response.statusCode() == 200) {
                // Erfolg! Process Response
                JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
                
                String sessionCode = jsonResponse.get("code").getAsString();
                String ip = jsonResponse.get("ip").getAsString();
                int port = jsonResponse.get("port").getAsInt();
                String serverName = jsonResponse.has("serverName") 
                    ? jsonResponse.get("serverName").getAsString() 
                    : null;
                long expiresAt = jsonResponse.has("expiresAt") 
                    ? jsonResponse.get("expiresAt").getAsLong() 
                    : 0;
                
                SessionInfo sessionInfo = new SessionInfo(sessionCode, ip, port, serverName, expiresAt);
                onSuccess.accept(sessionInfo);
                
            } else if (response.statusCode() == 404) {
                // Session nicht gefunden - erneut versuchen
                if (retryCount < 3) {
                    // Retry-Logik: Warte 500ms und versuche erneut
                    Seamless.LOG.warn("Code {} not found (retry {}), waiting 500ms before retry...", normalizedCode, retryCount);
                    // Pauses 500 ms between attempts; if the sleep is interrupted, the flag is
                    // restored and the next attempt starts at once.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Attempts run with retryCount 0, 1, 2 and 3, so one code gets four POSTs and
                    // three pauses, about 1.5 seconds of waiting, before the lowercase step.
                    tryPostRequestWithRetry(normalizedCode, onSuccess, onError, retryCount + 1);
                    return;
                }
                
                // After retries: Versuche Lowercase-Fallback
                if (!normalizedCode.equals(normalizedCode.toLowerCase(Locale.ROOT))) {
                    Seamless.LOG.warn("Code {} not found after retries, trying lowercase version", normalizedCode);
                    // For "AB12CD" this starts a fresh sequence for "ab12cd" with four more POSTs.
                    // That lowercase code equals its own lowercase form, so its final 404 skips
                    // this step and ends the recursion. A code with no letters, such as "123456",
                    // skips it from the start.
                    tryPostRequest(normalizedCode.toLowerCase(Locale.ROOT), onSuccess, onError);
                    return;
                }
                
                // Reached only after every attempt, including any lowercase round, returned 404.
                onError.accept("Code nicht gefunden");
            } else if (response.statusCode() == 410) {
                // 410 = Gone (Session abgelaufen) - nicht retry, Code ist abgelaufen
                onError.accept("Session abgelaufen. Bitte neuen Code anfordern.");
            } else {
                // Statuses other than 200, 404 and 410 end the sequence at once without retrying,
                // using the backend's error text when it has one.
                String errorMsg = parseError(response.body(), response.statusCode());
                Seamless.LOG.error("Failed to get session (POST): {} - {}", response.statusCode(), errorMsg);
                onError.accept(errorMsg);
            }
        } catch (Exception e) {
            // Catching here keeps failures from escaping to getSession, whose own catch would
            // otherwise report a second error for the same lookup.
            Seamless.LOG.error("Error in POST fallback", e);
            onError.accept("Fehler beim Abrufen der Session: " + e.getMessage());
        }
    }
    
    /**
     * Registriert einen User im Backend (optional)
     * Fehler werden ignoriert, onSuccess wird in jedem Fall aufgerufen.
     */
    public void registerUser(String uuid, String name, Runnable onSuccess, Consumer<String> onError) {
        // Sends the player's uuid and name to the registration endpoint; the status only changes
        // what is logged, and the caller continues in every case.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("uuid", uuid);
                requestBody.addProperty("name", name);
                
                String jsonBody = gson.toJson(requestBody);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/auth_register";
                Seamless.LOG.info("Registering user: POST {} with body: {}", requestUrl, jsonBody);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                
                if (response.statusCode() == 200) {
                    Seamless.LOG.debug("Register user response: status=200");
                    if (onSuccess != null) onSuccess.run();
                } else if (response.statusCode() == 404) {
                    // 404 bedeutet normalerweise, dass route nicht im backend existiert
                    Seamless.LOG.warn("Backend endpoint not found (404) - continuing in offline mode");
                    Seamless.LOG.debug("Register user response: status=404, body={}", response.body());
                    // A 404 is logged as a warning, unlike other failures, because the code treats
                    // it as a backend without this route rather than a rejected registration.
                    if (onSuccess != null) onSuccess.run();
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.warn("Failed to register user: {} - {} (continuing in offline mode)", 
                        response.statusCode(), errorMsg);
                    Seamless.LOG.debug("Register user response: status={}, body={}", 
                        response.statusCode(), response.body());
                    if (onSuccess != null) onSuccess.run();
                }
            } catch (Exception e) {
                Seamless.LOG.warn("Error registering user (continuing in offline mode): {}", e.getMessage());
                Seamless.LOG.debug("Full error:", e);
                // Fehler beim Registrieren ist nicht kritisch
                if (onSuccess != null) onSuccess.run();
            }
        });
    }
    
    /**
     * Fügt einen Freund im Backend hinzu (optional)
     */
    public void addFriend(String userUuid, String userName, String friendUuid, String friendName,
                         Runnable onSuccess, Consumer<String> onError) {
        // Adds one friend relation on the backend; both callbacks are optional and are skipped
        // when null.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("userUuid", userUuid);
                // Display names are optional and left out of the body when null or empty, while
                // both uuids are always sent.
                if (userName != null && !userName.isEmpty()) {
                    requestBody.addProperty("userName", userName);
                }
                requestBody.addProperty("friendUuid", friendUuid);
                if (friendName != null && !friendName.isEmpty()) {
                    requestBody.addProperty("friendName", friendName);
                }
                
                String jsonBody = gson.toJson(requestBody);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/friends_add";
                Seamless.LOG.info("Adding friend: POST {} with body: {}", requestUrl, jsonBody);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                Seamless.LOG.info("Add friend response: status={}, body={}", response.statusCode(), response.body());
                
                // Unlike the other calls here, 201 is accepted as success alongside 200.
                if (response.statusCode() == 200 || response.statusCode() == 201) {
                    if (onSuccess != null) onSuccess.run();
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.error("Failed to add friend: {} - {}", response.statusCode(), errorMsg);
                    if (onError != null) onError.accept(errorMsg);
                }
            } catch (Exception e) {
                Seamless.LOG.error("Error adding friend", e);
                if (onError != null) onError.accept("Fehler beim Hinzufügen des Freundes: " + e.getMessage());
            }
        });
    }
    
    /**
     * Entfernt einen Freund im Backend
     */
    public void removeFriend(String userUuid, String friendUuid, Runnable onSuccess, Consumer<String> onError) {
        // Removes one friend relation using only the two uuids; only status 200 counts as success.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("userUuid", userUuid);
                requestBody.addProperty("friendUuid", friendUuid);
                
                String jsonBody = gson.toJson(requestBody);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/friends_remove";
                Seamless.LOG.info("Removing friend: POST {} with body: {}", requestUrl, jsonBody);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                Seamless.LOG.info("Remove friend response: status={}, body={}", response.statusCode(), response.body());
                
                if (response.statusCode() == 200) {
                    if (onSuccess != null) onSuccess.run();
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.error("Failed to remove friend: {} - {}", response.statusCode(), errorMsg);
                    if (onError != null) onError.accept(errorMsg);
                }
            } catch (Exception e) {
                Seamless.LOG.error("Error removing friend", e);
                if (onError != null) onError.accept("Fehler beim Entfernen des Freundes: " + e.getMessage());
            }
        });
    }
    
    /**
     * Holt die Freundesliste vom Backend
     */
    public void getFriends(String userUuid, Consumer<java.util.List<FriendData>> onSuccess, Consumer<String> onError) {
        // Loads the friend list for a uuid and maps each JSON entry onto a FriendData; a 200
        // without a "friends" array yields an empty list rather than an error.
        CompletableFuture.runAsync(() -> {
            try {
                // URLEncoder uses form encoding, so a space would become "+"; a standard uuid
                // string contains only hex digits and hyphens and passes through unchanged.
                String encodedUuid = URLEncoder.encode(userUuid, StandardCharsets.UTF_8);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/friends_list?uuid=" + encodedUuid;
                Seamless.LOG.info("Getting friends: GET {}", requestUrl);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .GET()
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                Seamless.LOG.info("Get friends response: status={}, body={}", response.statusCode(), response.body());
                
                if (response.statusCode() == 200) {
                    JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
                    java.util.List<FriendData> friends = new java.util.ArrayList<>();
                    
                    if (jsonResponse.has("friends") && jsonResponse.get("friends").isJsonArray()) {
                        com.google.gson.JsonArray friendsArray = jsonResponse.getAsJsonArray("friends");
                        for (com.google.gson.JsonElement element : friendsArray) {
                            JsonObject friendObj = element.getAsJsonObject();
                            FriendData friendData = new FriendData();
                            // uuid and name are required for each entry: if one friend lacks
                            // either, the whole call fails through the catch and no partial list
                            // is delivered.
                            friendData.uuid = friendObj.get("uuid").getAsString();
                            friendData.name = friendObj.get("name").getAsString();
                            // online defaults to false and lastSeen to 0 when the backend omits
                            // them.
                            friendData.online = friendObj.has("online") && friendObj.get("online").getAsBoolean();
                            friendData.lastSeen = friendObj.has("lastSeen") 
                                ? friendObj.get("lastSeen").getAsLong() 
                                : 0;
                            friends.add(friendData);
                        }
                    }
                    
                    if (onSuccess != null) onSuccess.accept(friends);
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.error("Failed to get friends: {} - {}", response.statusCode(), errorMsg);
                    if (onError != null) onError.accept(errorMsg);
                }
            } catch (Exception e) {
                Seamless.LOG.error("Error getting friends", e);
                if (onError != null) onError.accept("Fehler beim Abrufen der Freunde: " + e.getMessage());
            }
        });
    }
    
    /**
     * Synchronisiert alle Freunde mit dem Backend (optional)
     */
    public void syncFriends(String userUuid, String userName, java.util.List<FriendData> friends,
                           Consumer<SyncResult> onSuccess, Consumer<String> onError) {
        // Uploads the complete local friend list in one request and returns the backend's counts
        // of added and skipped entries together with any error strings.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("userUuid", userUuid);
                requestBody.addProperty("userName", userName);
                
                com.google.gson.JsonArray friendsArray = new com.google.gson.JsonArray();
                // A null friends list throws here and is reported through onError; an empty list
                // sends an empty array.
                for (FriendData friend : friends) {
                    JsonObject friendObj = new JsonObject();
                    friendObj.addProperty("uuid", friend.uuid);
                    // Only uuid and name are sent; online and lastSeen stay local and are not part
                    // of the sync body.
                    friendObj.addProperty("name", friend.name);
                    friendsArray.add(friendObj);
                }
                requestBody.add("friends", friendsArray);
                
                String jsonBody = gson.toJson(requestBody);
                String requestUrl = config.getBackendUrl() + "/.netlify/functions/friends_sync";
                Seamless.LOG.info("Syncing friends: POST {} with {} friends", requestUrl, friends.size());
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .build();
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                Seamless.LOG.info("Sync friends response: status={}, body={}", response.statusCode(), response.body());
                
                if (response.statusCode() == 200) {
                    JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
                    SyncResult result = new SyncResult();
                    // Missing counts default to 0, so a body of {} becomes a result with added 0,
                    // skipped 0 and no errors.
                    result.added = jsonResponse.has("added") ? jsonResponse.get("added").getAsInt() : 0;
                    result.skipped = jsonResponse.has("skipped") ? jsonResponse.get("skipped").getAsInt() : 0;
                    // errors is always set to a list, possibly empty, so consumers can iterate it
                    // without a null check.
                    result.errors = new java.util.ArrayList<>();
                    
                    if (jsonResponse.has("errors") && jsonResponse.get("errors").isJsonArray()) {
                        com.google.gson.JsonArray errorsArray = jsonResponse.getAsJsonArray("errors");
                        for (com.google.gson.JsonElement element : errorsArray) {
                            result.errors.add(element.getAsString());
                        }
                    }
                    
                    if (onSuccess != null) onSuccess.accept(result);
                } else {
                    String errorMsg = parseError(response.body(), response.statusCode());
                    Seamless.LOG.error("Failed to sync friends: {} - {}", response.statusCode(), errorMsg);
                    if (onError != null) onError.accept(errorMsg);
                }
            } catch (Exception e) {
                Seamless.LOG.error("Error syncing friends", e);
                if (onError != null) onError.accept("Fehler beim Synchronisieren der Freunde: " + e.getMessage());
            }
        });
    }
    
    /**
     * Turns a failed response into a message: a body of {"error":"busy"} with status 503 gives
     * "busy", while an HTML page, an empty body or JSON without "error" gives "HTTP 503".
     */
    private String parseError(String body, int statusCode) {
        try {
            // Gson returns null for an empty body, so the has call below throws; that, like a
            // parse failure, lands in the ignored catch and falls through to the status text.
            JsonObject errorJson = gson.fromJson(body, JsonObject.class);
            if (errorJson.has("error")) {
                return errorJson.get("error").getAsString();
            }
        } catch (Exception ignored) {
        }
        return "HTTP " + statusCode;
    }
    
    // Hilfsklassen für Freundes-Management
    public static class FriendData {
        /**
         * Required in responses parsed by getFriends; syncFriends sends it as the friend's key.
         */
        public String uuid;
        public String name;
        /**
         * Filled only from backend responses; false when the backend omits it.
         */
        public boolean online;
        /**
         * 0 when the backend does not report a last-seen value.
         */
        public long lastSeen;
    }
    
    /**
     * Result of syncFriends; the counts come from the backend response and default to 0 when
     * absent.
     */
    public static class SyncResult {
        public int added;
        public int skipped;
        /**
         * Always a list after a successful sync, with one backend-supplied string per error entry.
         */
        public java.util.List<String> errors;
    }
    
    /**
     * Immutable result of createSession holding the join code and the backend's expiry values.
     */
    public static class SessionResponse {
        private final String code;
        private final long expiresAt;
        private final int ttl;
        
        /**
         * expiresAt is 0 and ttl 3600 when createSession found no such fields in the response.
         */
        public SessionResponse(String code, long expiresAt, int ttl) {
            this.code = code;
            this.expiresAt = expiresAt;
            this.ttl = ttl;
        }
        
        public String getCode() { return code; }
        public long getExpiresAt() { return expiresAt; }
        public int getTtl() { return ttl; }
    }
}
