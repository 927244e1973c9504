// Stand-in for the loaders' mod discovery: the built-in mods plus each fabric.mod.json on the classpath.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Mods {
    /** One mod: id, version, name, its entrypoint class names by kind ("main", "client") and its mixin configs. */
    public record Mod(String id, String version, String name, Map<String, List<String>> entrypoints, List<String> mixins) {
    }

    private static List<Mod> all;

    private Mods() {
    }

    /** The mods, read once: minecraft, java, fabricloader, then every fabric.mod.json found. */
    public static synchronized List<Mod> all() {
        if (all == null) {
            List<Mod> mods = new ArrayList<>();
            mods.add(new Mod("minecraft", "1.21.11", "Minecraft", Map.of(), List.of()));
            mods.add(new Mod("java", System.getProperty("java.specification.version"),
                    System.getProperty("java.vm.name"), Map.of(), List.of()));
            mods.add(new Mod("fabricloader", "0.0.0-standin", "Fabric Loader", Map.of(), List.of()));
            try {
                Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    mods.add(read(files.nextElement()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            all = List.copyOf(mods);
        }
        return all;
    }

    private static Mod read(URL url) throws IOException {
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            Map<String, List<String>> entrypoints = new HashMap<>();
            JsonObject kinds = json.getAsJsonObject("entrypoints");
            if (kinds != null) {
                for (String kind : kinds.keySet()) {
                    List<String> classes = new ArrayList<>();
                    kinds.getAsJsonArray(kind).forEach(e -> classes.add(e.getAsString()));
                    entrypoints.put(kind, classes);
                }
            }
            List<String> mixins = new ArrayList<>();
            if (json.has("mixins")) {
                json.getAsJsonArray("mixins").forEach(e -> mixins.add(e.getAsString()));
            }
            String id = json.get("id").getAsString();
            String name = json.has("name") ? json.get("name").getAsString() : id;
            return new Mod(id, json.get("version").getAsString(), name, entrypoints, mixins);
        }
    }
}
