// Stand-in for the loaders' mod discovery: the built-in mods plus each fabric.mod.json (or, for NeoForge, META-INF/neoforge.mods.toml) on the classpath.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Mods {
    /** One mod: id, version, name, its entrypoint class names by kind ("main", "client"; on NeoForge "mod", "subscriber") and its mixin configs. */
    public record Mod(String id, String version, String name, Map<String, List<String>> entrypoints, List<String> mixins) {
    }

    private static List<Mod> all;
    /** Set by the launcher's NeoForge mode, before the mods are first read. */
    public static boolean neoForge;

    private Mods() {
    }

    /** The mods, read once: minecraft, java, fabricloader, then every fabric.mod.json found (on NeoForge, see readNeoForge). */
    public static synchronized List<Mod> all() {
        if (all == null && neoForge) {
            all = readNeoForge();
        }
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

    /**
     * NeoForge: minecraft and neoforge, then the [[mods]] of every neoforge.mods.toml, each with the
     * classes annotated @Mod ("mod") and @EventBusSubscriber ("subscriber") for its id, found by
     * scanning the classes beside the file, and the file's [[mixins]] configs.
     */
    private static List<Mod> readNeoForge() {
        List<Mod> mods = new ArrayList<>();
        mods.add(new Mod("minecraft", "1.21.11", "Minecraft", Map.of(), List.of()));
        mods.add(new Mod("neoforge", "21.11.0-standin", "NeoForge", Map.of(), List.of()));
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                List<Map<String, String>> tables = new ArrayList<>();
                Map<String, String> table = new HashMap<>();
                try (var in = url.openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        line = line.strip();
                        if (line.startsWith("[")) {
                            tables.add(table = new HashMap<>(Map.of("[", line)));
                        } else if (line.contains("=") && !line.startsWith("#")) {
                            String[] kv = line.split("=", 2);
                            table.put(kv[0].strip(), kv[1].strip().replaceAll("^\"|\"$", ""));
                        }
                    }
                }
                List<String> mixins = tables.stream().filter(t -> t.get("[").equals("[[mixins]]")).map(t -> t.get("config")).toList();
                Map<String, Map<String, List<String>>> annotated = scan(url);
                for (Map<String, String> t : tables) {
                    if (t.get("[").equals("[[mods]]")) {
                        String id = t.get("modId");
                        mods.add(new Mod(id, t.get("version"), t.getOrDefault("displayName", id),
                                annotated.getOrDefault(id, Map.of()), mixins));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return List.copyOf(mods);
    }

    /** By mod id: the classes beside the toml (its jar or directory) carrying @Mod or @EventBusSubscriber. */
    private static Map<String, Map<String, List<String>>> scan(URL toml) throws IOException, URISyntaxException {
        Map<String, Map<String, List<String>>> found = new HashMap<>();
        String url = toml.toString();
        Path root = url.startsWith("jar:")
                ? FileSystems.newFileSystem(Path.of(new URI(url.substring(4, url.indexOf("!/"))))).getPath("/")
                : Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    String kind = a.desc.equals("Lnet/neoforged/fml/common/Mod;") ? "mod"
                            : a.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;") ? "subscriber" : null;
                    if (kind != null && a.values != null) {
                        found.computeIfAbsent((String) a.values.get(1), id -> new HashMap<>())
                                .computeIfAbsent(kind, k -> new ArrayList<>()).add(node.name.replace('/', '.'));
                    }
                }
            }
        }
        return found;
    }
}
