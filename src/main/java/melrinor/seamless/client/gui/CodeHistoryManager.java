/*
 * Keeps a most-recent-first list of up to ten entered codes, each with the time it was added, and
 * mirrors it to a pretty-printed JSON file. The constructor resolves the file location, then loads
 * any saved list. Every later add, remove or clear rewrites the whole file at once, so the file
 * follows the in-memory list. Readers get a copy through getHistory.
 */
package melrinor.seamless.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import melrinor.seamless.Seamless;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CodeHistoryManager {
    private static final int MAX_HISTORY_SIZE = 10;
    private static final String HISTORY_FILE_NAME = "seamless_code_history.json";

    /**
     * Plain data holder for Gson: the no-argument constructor and setters let JSON array elements
     * map onto these objects. The timestamp is System.currentTimeMillis at the moment of adding.
     */
    public static class CodeEntry {
        private String code;
        private long timestamp;

        public CodeEntry() {
        }

        public CodeEntry(String code, long timestamp) {
            this.code = code;
            this.timestamp = timestamp;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private final List<CodeEntry> history = new ArrayList<>();
    private final Path historyFile;
    private final Gson gson;

    public CodeHistoryManager() {
        Path configDir = getConfigDirectory();
        this.historyFile = configDir.resolve(HISTORY_FILE_NAME);
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        loadHistory();
    }

    /**
     * Looks up the game directory by reflection and uses its config/seamless subfolder. If any
     * step throws, or the result is not a File, it falls back to
     * user.home/.minecraft/config/seamless.
     */
    private Path getConfigDirectory() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Method getInstance = minecraftClass.getMethod("getInstance");
            Object mc = getInstance.invoke(null);
            Method getGameDirectory = mc.getClass().getMethod("getGameDirectory");
            Object gameDir = getGameDirectory.invoke(mc);
            if (gameDir instanceof File) {
                return ((File) gameDir).toPath().resolve("config").resolve("seamless");
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Could not get Minecraft config directory, using fallback", e);
        }
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, ".minecraft", "config", "seamless");
    }

    public void addCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return;
        }

        // Removing an equal code first means re-adding it moves it to the front with a fresh
        // timestamp instead of storing a duplicate.
        history.removeIf(entry -> entry.getCode().equals(code));
        history.add(0, new CodeEntry(code, System.currentTimeMillis()));
        // A single insert can exceed the cap by at most one, so dropping the last (oldest) entry
        // is enough: ten stored plus one new gives eleven, and the eleventh goes.
        if (history.size() > MAX_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        saveHistory();
    }

    public List<CodeEntry> getHistory() {
        // A new list, so callers cannot reorder or trim the history; the CodeEntry objects inside
        // are the same instances.
        return new ArrayList<>(history);
    }

    public void removeCode(String code) {
        history.removeIf(entry -> entry.getCode().equals(code));
        saveHistory();
    }

    public void clearHistory() {
        history.clear();
        saveHistory();
    }

    private void loadHistory() {
        if (!Files.exists(historyFile)) {
            return;
        }

        try {
            String json = Files.readString(historyFile);
            Type listType = new TypeToken<List<CodeEntry>>() {}.getType();
            List<CodeEntry> loaded = gson.fromJson(json, listType);
            // Gson yields null for empty input, which keeps the current list; only I/O failures
            // are caught and logged here.
            if (loaded != null) {
                history.clear();
                history.addAll(loaded);
                Seamless.LOG.debug("Loaded {} codes from history", history.size());
            }
        } catch (IOException e) {
            Seamless.LOG.error("Failed to load code history", e);
        }
    }

    private void saveHistory() {
        try {
            // Creates the config folder on first save, then overwrites the file with the full
            // list. A failed write is logged and the in-memory list is kept.
            Files.createDirectories(historyFile.getParent());
            String json = gson.toJson(history);
            Files.writeString(historyFile, json);
            Seamless.LOG.debug("Saved {} codes to history", history.size());
        } catch (IOException e) {
            Seamless.LOG.error("Failed to save code history", e);
        }
    }
}
