package melrinor.seamless.backend;

import java.util.function.Consumer;

/**
 * Single interface for Supabase PostgREST and session-service operations.
 * All calls report their result through the given callbacks.
 */
public interface HttpService {

    /** POST a JSON body. */
    void post(String path, String json, Consumer<String> onSuccess, Consumer<String> onError);

    /** POST a JSON body and return the resulting representation. */
    void postWithRepresentation(String path, String json, Consumer<String> onSuccess, Consumer<String> onError);

    /** GET with optional query (e.g. "?id=eq.uuid"). */
    void get(String path, Consumer<String> onSuccess, Consumer<String> onError);

    /** DELETE. */
    void delete(String path, Consumer<String> onSuccess, Consumer<String> onError);

    /** PATCH. */
    void patch(String path, String json, Consumer<String> onSuccess, Consumer<String> onError);
}
