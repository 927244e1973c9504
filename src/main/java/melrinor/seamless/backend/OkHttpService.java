/*
 * Sends asynchronous JSON requests to the PostgREST API. Each public method builds a request
 * through request(), which resolves the path against baseUrl and adds the key headers, then picks
 * the verb and any Prefer header and hands the request to send(). send() enqueues the call on the
 * shared OkHttpClient and passes the outcome to exactly one of the two callbacks, on OkHttp's
 * thread. A non-2xx status counts as an error, and its text carries the status code and the body.
 * Either callback may be null, and that outcome is then dropped.
 */
package melrinor.seamless.backend;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HttpService over OkHttp for the Supabase PostgREST API at BackendConfig.getBackendUrl()/rest/v1/.
 * Every call is asynchronous; the callbacks run on OkHttp's threads.
 */
public class OkHttpService implements HttpService {

    private static final MediaType JSON = MediaType.get("application/json");

    /**
     * One client serves every request, so all calls share OkHttp's connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final String baseUrl;
    private final String anonKey;

    /**
     * projectId is the Supabase project ref; the URL itself comes from BackendConfig.getBackendUrl(),
     * which is built from it unless overridden.
     */
    public OkHttpService(String projectId, String anonKey) {
        // Read once here, so the URL stays fixed for the life of this instance. It ends in a
        // slash, which is why request() strips a leading one from the path.
        this.baseUrl = BackendConfig.getBackendUrl() + "/rest/v1/";
        this.anonKey = anonKey;
    }

    @Override
    public void post(String path, String json, Consumer<String> onSuccess, Consumer<String> onError) {
        // Lets POST ...?on_conflict=... upsert instead of failing with 409 on an existing row.
        send(request(path).header("Prefer", "resolution=merge-duplicates").post(RequestBody.create(json, JSON)), onSuccess, onError);
    }

    @Override
    public void postWithRepresentation(String path, String json, Consumer<String> onSuccess, Consumer<String> onError) {
        // return=representation makes PostgREST send the written rows back in the body, so
        // onSuccess receives them instead of an empty body.
        send(request(path).header("Prefer", "return=representation").post(RequestBody.create(json, JSON)), onSuccess, onError);
    }

    @Override
    public void get(String path, Consumer<String> onSuccess, Consumer<String> onError) {
        send(request(path).get(), onSuccess, onError);
    }

    @Override
    public void delete(String path, Consumer<String> onSuccess, Consumer<String> onError) {
        send(request(path).delete(), onSuccess, onError);
    }

    @Override
    public void patch(String path, String json, Consumer<String> onSuccess, Consumer<String> onError) {
        send(request(path).patch(RequestBody.create(json, JSON)), onSuccess, onError);
    }

    /** Paths come with or without a leading slash; the query string is passed through as built. */
    private Request.Builder request(String path) {
        // For example, "/friends?id=eq.1" and "friends?id=eq.1" both become baseUrl +
        // "friends?id=eq.1".
        String relative = path.startsWith("/") ? path.substring(1) : path;
        // The anon key goes out both as apikey and as the bearer token, so every request carries
        // the same credentials.
        return new Request.Builder()
                .url(baseUrl + relative)
                .header("apikey", anonKey)
                .header("Authorization", "Bearer " + anonKey)
                .header("Content-Type", "application/json");
    }

    private void send(Request.Builder builder, Consumer<String> onSuccess, Consumer<String> onError) {
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as no connection, a timeout or a cancel report only the
                // exception message, with no status code.
                if (onError != null) onError.accept(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // try-with-resources closes the body on every path, which gives the connection
                // back to the pool. A null body is treated as empty text.
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    // A failure while reading the body is reported like a network failure. The
                    // return keeps it from also reaching onSuccess or the HTTP error branch.
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    if (onSuccess != null) onSuccess.accept(body);
                } else if (onError != null) {
                    // For example, a 409 with body {"code":"23505"} reaches onError as "HTTP 409:
                    // {"code":"23505"}".
                    onError.accept("HTTP " + response.code() + ": " + body);
                }
            }
        });
    }
}
